/*
 * Runs a MIDlet that shows a scrollable map canvas with a red crosshair. The user can store named
 * places at the crosshair position, list them, show, describe or delete them, and import places
 * fetched over HTTP. Every command from every screen goes to the single commandAction, which
 * switches screens and calls Kirjed for the local record store. The local list is loaded into
 * vKirjed and mirrored in cgPlaces, and the downloaded list into vWeb and cgNet, so a selected
 * choice index is used directly as the vector index. The Veebilugeja thread fills vWeb and cgNet
 * and then shows fNet itself.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Kaart extends MIDlet implements CommandListener {

    Form fMain = new Form("Kaardi rakend");
    Form fPlaces = new Form("Lisatud kohad");
    Form fNet = new Form("Internet");
    Form fNetDesc = new Form("Koha andmed");
    Form fLisa = new Form("Koha lisamine");
    Form fKirjeldus = new Form("Koha kirjeldus");
    TextField tfNimi = new TextField("Nimetus", "", 25, TextField.ANY);
    TextField tfKirjeldus = new TextField("kirjeldus", "", 100, TextField.ANY);
    TextField tfWebNimi = new TextField("Nimetus", "", 25, TextField.ANY);
    TextField tfWebKirjeldus = new TextField("kirjeldus", "", 100, TextField.ANY);
    ChoiceGroup cgPlaces = new ChoiceGroup("Kohad", ChoiceGroup.EXCLUSIVE);
    ChoiceGroup cgNet = new ChoiceGroup("Kohad", ChoiceGroup.EXCLUSIVE);
    /**
     * Downloaded places, each a four-slot String array of name, description, x and y as parsed by
     * Veebilugeja; cgNet holds their names in the same order.
     */
    Vector vWeb = new Vector();
    Command cWebSave = new Command("Salvesta", Command.SCREEN, 1);
    Command cAndmed = new Command("Andmed", Command.SCREEN, 1);
    Command cWBack = new Command("Tagasi", Command.BACK, 1);
    Command cKaart = new Command("Kaart", Command.SCREEN, 1);
    Command cExit = new Command("Välju", Command.EXIT, 1);
    Command cLisa = new Command("Lisa koht", Command.SCREEN, 1);
    Command cVaata = new Command("Vaata lisatuid", Command.SCREEN, 1);
    Command cWeb = new Command("Internetist", Command.SCREEN, 1);
    Command cMain = new Command("Peamenüü", Command.BACK, 1);
    Command cSaveRec = new Command("Salvesta", Command.SCREEN, 1);
    Command cTagasi = new Command("Tagasi", Command.BACK, 1);
    Command cNaita = new Command("Näita kaardil", Command.SCREEN, 1);
    Command cKirjeldus = new Command("Näita kirjeldust", Command.SCREEN, 1);
    Command cKustuta = new Command("Kustuta", Command.SCREEN, 1);
    Command cBack = new Command("Tagasi", Command.BACK, 1);
    Display disp = Display.getDisplay(this);
    graafika kaart = new graafika();

    /**
     * Local places from the last Kirjed.votaKirjed call, each as record id, name, description, x
     * and y; only the cVaata and cKustuta branches fill it, so cNaita, cKirjeldus and cKustuta
     * depend on fPlaces having been reached through cVaata first.
     */
    Vector vKirjed;

    public Kaart() {

        // Starting crosshair position in map pixels; afterwards graafika.keyPressed keeps it
        // within 0..800 and 0..600.
        kaart.posx = 430;
        kaart.posy = 230;

        fNet.append(cgNet);
        fNet.addCommand(cAndmed);
        // cTagasi is shared by fNet, fPlaces and fLisa and always returns to the map canvas.
        fNet.addCommand(cTagasi);
        fNet.setCommandListener(this);

        fNetDesc.addCommand(cWebSave);
        fNetDesc.addCommand(cWBack);
        fNetDesc.setCommandListener(this);

        fPlaces.append(cgPlaces);
        fPlaces.addCommand(cNaita);
        fPlaces.addCommand(cKirjeldus);
        fPlaces.addCommand(cKustuta);
        fPlaces.addCommand(cTagasi);
        fPlaces.setCommandListener(this);


        fLisa.append(tfNimi);
        fLisa.append(tfKirjeldus);
        fLisa.addCommand(cSaveRec);
        fLisa.addCommand(cTagasi);
        fLisa.setCommandListener(this);

        fMain.append("Paide kaart lisatavate punktide ja märkmetega\n Rakenduse interneti pool asub aadressil http://kaart.example:6060/kaart/kodune.html");
        fMain.addCommand(cKaart);
        fMain.addCommand(cExit);
        fMain.setCommandListener(this);

        kaart.addCommand(cMain);
        kaart.addCommand(cLisa);
        kaart.addCommand(cVaata);
        kaart.addCommand(cWeb);
        kaart.setCommandListener(this);

        fKirjeldus.addCommand(cBack);
        fKirjeldus.setCommandListener(this);
    }

    /**
     * Each command object is tested in exactly one branch, so at most one branch runs per call,
     * and no branch looks at which Displayable sent the command.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cKaart) {
            disp.setCurrent(kaart);
        }
        if (c == cExit) {
            notifyDestroyed();
        }
        if (c == cLisa) {
            disp.setCurrent(fLisa);
        }
        if (c == cBack) {
            disp.setCurrent(fPlaces);
        }
        if (c == cWBack) {
            disp.setCurrent(fNet);
        }
        if (c == cMain) {
            disp.setCurrent(fMain);
        }
        if (c == cTagasi) {
            disp.setCurrent(kaart);
        }
        if (c == cWeb) {
            // The download runs on a new thread so the HTTP read doesn't block the event thread;
            // that thread switches to fNet on its own when parsing is done.
            new Veebilugeja(this).start();
        }

        if (c == cVaata) {
            // A new Kirjed opens the store with a fresh enumeration, so every stored record is
            // read from the start.
            Kirjed k = new Kirjed();
            vKirjed = k.votaKirjed();
            // The choice list is emptied and rebuilt so that choice index i matches vKirjed
            // element i.
            while (cgPlaces.size() != 0) {
                cgPlaces.delete(0);
            }
            for (int i = 0; i < vKirjed.size(); i++) {
                String[] sTmp = (String[]) vKirjed.elementAt(i);
                cgPlaces.append(sTmp[1], null);
            }
            disp.setCurrent(fPlaces);
        }
        if (c == cNaita) {
            int i = cgPlaces.getSelectedIndex();
            String[] sTmp = (String[]) vKirjed.elementAt(i);
            // Fields 3 and 4 hold the stored coordinates as decimal strings; assigning them
            // recentres the crosshair on that place.
            kaart.posx = Integer.parseInt(sTmp[3]);
            kaart.posy = Integer.parseInt(sTmp[4]);
            disp.setCurrent(kaart);
        }
        if (c == cKirjeldus) {
            while (fKirjeldus.size() != 0) {
                fKirjeldus.delete(0);
            }
            int i = cgPlaces.getSelectedIndex();
            String[] sTmp = (String[]) vKirjed.elementAt(i);
            fKirjeldus.append(sTmp[2]);
            disp.setCurrent(fKirjeldus);
        }
        if (c == cKustuta) {
            int i = cgPlaces.getSelectedIndex();
            String[] sTmp = (String[]) vKirjed.elementAt(i);
            // Field 0 is the record store id, which can differ from the list position once records
            // have been deleted.
            int kid = Integer.parseInt(sTmp[0]);
            Kirjed kirjed = new Kirjed();
            kirjed.kustutaKirje(kid);
            // kustutaKirje rebuilds the enumeration, so this reload returns the remaining records;
            // the screen stays on fPlaces with the refreshed list.
            vKirjed = kirjed.votaKirjed();
            while (cgPlaces.size() != 0) {
                cgPlaces.delete(0);
            }
            for (int j = 0; j < vKirjed.size(); j++) {
                sTmp = (String[]) vKirjed.elementAt(j);
                cgPlaces.append(sTmp[1], null);
            }
        }
        if (c == cSaveRec) {
            Kirjed k = new Kirjed();
            // Saves the place at the current crosshair position, then clears both fields for the
            // next entry.
            k.lisaKirje(tfNimi.getString(), tfKirjeldus.getString(), kaart.posx, kaart.posy);
            tfNimi.setString("");
            tfKirjeldus.setString("");
            disp.setCurrent(fMain);
        }
        if (c == cWebSave) {
            int i = cgNet.getSelectedIndex();
            String[] sTmp = (String[]) vWeb.elementAt(i);
            Kirjed k = new Kirjed();
            // Fields 2 and 3 of a downloaded entry must parse as integers; the place is stored
            // exactly like one added by hand.
            k.lisaKirje(sTmp[0], sTmp[1], Integer.parseInt(sTmp[2]), Integer.parseInt(sTmp[3]));
            disp.setCurrent(fNet);
        }
        if (c == cAndmed) {
            int i = cgNet.getSelectedIndex();
            String[] sTmp = (String[]) vWeb.elementAt(i);
            fNetDesc.deleteAll();
            fNetDesc.append(sTmp[0] + " : \n\n" + sTmp[1] + "\n---\n");
            disp.setCurrent(fNetDesc);
        }


    }

    protected void startApp() throws MIDletStateChangeException {
        disp.setCurrent(fMain);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Downloads the place list once per start, parses it into owner.vWeb and rebuilds owner.cgNet
     * from it.
     */
    static class Veebilugeja extends Thread {

        String url;
        public String tekst;
        private final Kaart owner;

        public Veebilugeja(Kaart owner) {
            this.owner = owner;
            url = "http://localhost:6060/kaart/pmobiil.jsp";
            tekst = "";
        }

        public void run() {
            HttpConnection conn = null;
            DataInputStream dis = null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b = 0;
            String html = "";

            try {
                // Open the connection and extract the data.
                conn = (HttpConnection) Connector.open(url);
                dis = new DataInputStream(conn.openInputStream());
                // Reads one byte at a time until end of stream, so the whole body is buffered
                // before it is decoded with the platform default encoding.
                while ((b = dis.read()) != -1) {
                    buffer.write(b);
                }
                byte[] page = buffer.toByteArray();
                html = new String(page);
            } catch (Exception ex) {
                // On any failure html becomes ERROR, which holds no ';', so the parsing below
                // produces an empty list.
                html += "ERROR";
                ex.printStackTrace();
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            int k = 0, l = 0;

            // Earlier downloads are dropped first so vWeb holds only this response.
            while (owner.vWeb.size() > 0) {
                owner.vWeb.removeElementAt(0); // Tühjendame eelmised kirjed
            }

            // Kirjed on eraldatud semikooloniga, kirje väljad kooloniga
            while (true) {
                String[] stmp = new String[4];
                // k holds the previous ';' index and starts at 0; the s == 1 test makes the first
                // record start at index 0. For example a:b:1:2:;c:d:3:4:; yields a:b:1:2: and then
                // c:d:3:4:, and any text after the last ';' is ignored.
                int s = k + 1;
                k = html.indexOf(";", s);
                if (k == -1) {
                    break;
                }
                String sKirje = html.substring(s == 1 ? 0 : s, k);
                l = 0;
                int r = 0;
                while (true) {
                    // Fields are cut the same way, each ending with ':', so a:b:1:2: gives a, b, 1
                    // and 2, and text after the last ':' is dropped; the slots are name,
                    // description, x and y as cAndmed and cWebSave read them.
                    int e = l + 1;
                    l = sKirje.indexOf(":", e);
                    if (l == -1) {
                        break;
                    }
                    stmp[r++] = sKirje.substring(e == 1 ? 0 : e, l);
                }
                owner.vWeb.addElement(stmp);
            }

            // cgNet is rebuilt in vWeb order so the index selected in cAndmed and cWebSave picks
            // the matching entry.
            while (owner.cgNet.size() != 0) {
                owner.cgNet.delete(0);
            }
            for (int i = 0; i < owner.vWeb.size(); i++) {
                String[] sTmp = (String[]) owner.vWeb.elementAt(i);
                owner.cgNet.append(sTmp[0], null);
            }
            owner.disp.setCurrent(owner.fNet);
        }
    }
}
