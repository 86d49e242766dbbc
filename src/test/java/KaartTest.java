/*
 * Drives the Kaart MIDlet through MicroEmulator's headless mode, calling its commandAction and
 * canvas key handler straight from the test thread and checking the screen, cursor and record
 * store that result. Before each test the emulator is started and every stored place is deleted,
 * so each test begins with an empty store. ekraan is the sync point: it returns the current screen
 * only after the MIDlet's queued display work has run. The web tests serve a fixed two-place body
 * from a local HttpServer on port 6060, which is stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Drives the Kaart MIDlet in MicroEmulator's headless mode, one test a job. */
public class KaartTest {

    /**
     * The running MIDlet, fetched once the emulator has started it in setup.
     */
    Kaart kaart;
    /**
     * Set only by internetist(true), so tests that serve nothing leave it null and teardown skips
     * it.
     */
    HttpServer veeb;

    @Before
    public void kaivita() {
        // Starts the emulator without a window, with Kaart as the MIDlet; setup relies on the
        // MIDlet being current as soon as this returns.
        Headless.main(new String[]{"--usesystemclassloader", "Kaart"});
        kaart = (Kaart) MIDletBridge.getCurrentMIDlet();
        for (String koht : kohad()) {
            // The record id is the first '|'-separated field of each kohad() string.
            new Kirjed().kustutaKirje(Integer.parseInt(koht.split("\\|")[0]));
        }
    }

    @After
    public void peata() {
        // Stops the server even when an assertion failed midway, so port 6060 is free for the next
        // test.
        if (veeb != null) {
            veeb.stop(0);
        }
    }

    /** The screen shown once the MIDlet's pending display changes are done. */
    Displayable ekraan() throws InterruptedException {
        CountDownLatch valmis = new CountDownLatch(1);
        // callSerially runs the countdown on the event thread after the display events already
        // queued, so the latch opens only once earlier setCurrent calls have taken effect.
        kaart.disp.callSerially(valmis::countDown);
        // Fails the test if the event thread has not reached the countdown within five seconds.
        assertTrue(valmis.await(5, TimeUnit.SECONDS));
        return kaart.disp.getCurrent();
    }

    String asukoht() {
        return kaart.kaart.posx + "," + kaart.kaart.posy;
    }

    void vajuta(int tegevus, int korda) {
        for (int i = 0; i < korda; i++) {
            // Maps the game action to this device's key code and calls the canvas handler
            // directly, one call per press.
            kaart.kaart.keyPressed(kaart.kaart.getKeyCode(tegevus));
        }
    }

    /** The stored places as "id|name|description|x|y", sorted: the record store keeps no order. */
    static List<String> kohad() {
        List<String> v = new ArrayList<>();
        Vector kirjed = new Kirjed().votaKirjed();
        for (int i = 0; i < kirjed.size(); i++) {
            v.add(String.join("|", (String[]) kirjed.elementAt(i)));
        }
        Collections.sort(v);
        return v;
    }

    /**
     * Sorted copy, so assertions don't depend on the order in which the group was filled.
     */
    List<String> nimed(ChoiceGroup cg) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < cg.size(); i++) {
            n.add(cg.getString(i));
        }
        Collections.sort(n);
        return n;
    }

    void lisaKaksJaVali(String nimi) {
        new Kirjed().lisaKirje("Kirik", "Vana kirik", 120, 340);
        new Kirjed().lisaKirje("Turg", "Keskväljak", 400, 250);
        kaart.commandAction(kaart.cVaata, kaart.kaart);
        for (int i = 0; i < kaart.cgPlaces.size(); i++) {
            // Selects the entry whose text equals nimi and clears the rest, so the list commands
            // act on that one place.
            kaart.cgPlaces.setSelectedIndex(i, kaart.cgPlaces.getString(i).equals(nimi));
        }
    }

    /** Internetist, with the two places served on port 6060 while serve is true. */
    void internetist(boolean serve) throws Exception {
        if (serve) {
            // Two places, each as four ':'-terminated fields (name, description, x, y) closed by
            // ';'.
            byte[] keha = "Kirik:Vana kirik:120:340:;Turg:Keskturg:400:250:;".getBytes("UTF-8");
            veeb = HttpServer.create(new InetSocketAddress("localhost", 6060), 0);
            veeb.createContext("/kaart/pmobiil.jsp", v -> {
                v.sendResponseHeaders(200, keha.length);
                v.getResponseBody().write(keha);
                v.close();
            });
            veeb.start();
        }
        kaart.commandAction(kaart.cWeb, kaart.kaart);
        // Polls every 50 ms, up to 100 times, since fNet may appear only after the fetch finishes.
        for (int i = 0; i < 100 && ekraan() != kaart.fNet; i++) {
            Thread.sleep(50);
        }
        assertSame(kaart.fNet, ekraan());
    }

    @Test
    public void kaivitusNaitabPeavormiJaKaartiRistiga() throws Exception {
        assertSame(kaart.fMain, ekraan());
        assertEquals("Kaardi rakend", kaart.fMain.getTitle());
        kaart.commandAction(kaart.cKaart, kaart.fMain);
        assertSame(kaart.kaart, ekraan());
        // The cursor's starting position.
        assertEquals("430,230", asukoht());
    }

    @Test
    public void nooltegaLiigubUhekaupaPiirideni() {
        vajuta(Canvas.LEFT, 2);
        vajuta(Canvas.UP, 1);
        // From 430,230: two LEFT presses give x 428 and one UP gives y 229, so each press moves
        // one unit.
        assertEquals("428,229", asukoht());
        vajuta(Canvas.LEFT, 500);
        vajuta(Canvas.UP, 300);
        // Far more presses than the distance, so the cursor must stop at 0,0 rather than go
        // negative.
        assertEquals("0,0", asukoht());
        vajuta(Canvas.RIGHT, 900);
        vajuta(Canvas.DOWN, 700);
        assertEquals("800,600", asukoht());
    }

    @Test
    public void lisaKohtSalvestabKaardiAsukohas() throws Exception {
        kaart.commandAction(kaart.cKaart, kaart.fMain);
        vajuta(Canvas.RIGHT, 3);
        kaart.commandAction(kaart.cLisa, kaart.kaart);
        assertSame(kaart.fLisa, ekraan());
        kaart.tfNimi.setString("Kirik");
        kaart.tfKirjeldus.setString("Vana kirik");
        kaart.commandAction(kaart.cSaveRec, kaart.fLisa);
        // 433 is the starting x 430 plus three RIGHT presses; y stays at 230.
        assertTrue(kohad().toString(), kohad().get(0).endsWith("|Kirik|Vana kirik|433|230"));
        // Both text fields must be emptied after saving.
        assertEquals("", kaart.tfNimi.getString() + kaart.tfKirjeldus.getString());
        assertSame(kaart.fMain, ekraan());
    }

    @Test
    public void vaataLisatuidLoetlebNimed() throws Exception {
        lisaKaksJaVali("Turg");
        assertSame(kaart.fPlaces, ekraan());
        assertEquals(Arrays.asList("Kirik", "Turg"), nimed(kaart.cgPlaces));
    }

    @Test
    public void naitaKaardilViibKohaAsukohta() throws Exception {
        lisaKaksJaVali("Turg");
        kaart.commandAction(kaart.cNaita, kaart.fPlaces);
        assertSame(kaart.kaart, ekraan());
        assertEquals("400,250", asukoht());
    }

    @Test
    public void naitaKirjeldustJaTagasiLoendisse() throws Exception {
        lisaKaksJaVali("Turg");
        kaart.commandAction(kaart.cKirjeldus, kaart.fPlaces);
        assertSame(kaart.fKirjeldus, ekraan());
        assertEquals("Keskväljak", ((StringItem) kaart.fKirjeldus.get(0)).getText());
        kaart.commandAction(kaart.cBack, kaart.fKirjeldus);
        assertSame(kaart.fPlaces, ekraan());
    }

    @Test
    public void kustutaEemaldabValitudKoha() throws Exception {
        lisaKaksJaVali("Kirik");
        kaart.commandAction(kaart.cKustuta, kaart.fPlaces);
        assertEquals(Arrays.asList("Turg"), nimed(kaart.cgPlaces));
        // The remaining record keeps the description and coordinates lisaKaksJaVali stored.
        assertTrue(kohad().toString(), kohad().size() == 1 && kohad().get(0).endsWith("|Turg|Keskväljak|400|250"));
    }

    @Test
    public void internetistLoetlebVeebiKohadJaIlmaServeritaMitteUhtegi() throws Exception {
        internetist(true);
        assertEquals(Arrays.asList("Kirik", "Turg"), nimed(kaart.cgNet));
        // With the server stopped, the next fetch must leave cgNet with no entries.
        veeb.stop(0);
        kaart.commandAction(kaart.cTagasi, kaart.fNet);
        assertSame(kaart.kaart, ekraan());
        internetist(false);
        assertEquals(0, kaart.cgNet.size());
    }

    @Test
    public void andmedNaitabVeebiKohaNimeJaKirjeldust() throws Exception {
        internetist(true);
        // Index 1 is expected to be Turg, the second place in the served body, because cgNet
        // itself is unsorted.
        kaart.cgNet.setSelectedIndex(1, true);
        kaart.commandAction(kaart.cAndmed, kaart.fNet);
        assertSame(kaart.fNetDesc, ekraan());
        assertEquals("Turg : \n\nKeskturg\n---\n", ((StringItem) kaart.fNetDesc.get(0)).getText());
    }

    @Test
    public void salvestaPaneVeebiKohaTelefoni() throws Exception {
        internetist(true);
        kaart.cgNet.setSelectedIndex(1, true);
        // Saving stores Turg with its served description Keskturg and coordinates 400,250.
        kaart.commandAction(kaart.cWebSave, kaart.fNetDesc);
        assertSame(kaart.fNet, ekraan());
        assertTrue(kohad().toString(), kohad().size() == 1 && kohad().get(0).endsWith("|Turg|Keskturg|400|250"));
    }

    @Test
    public void valjuLopetabRakenduse() {
        kaart.commandAction(kaart.cExit, kaart.fMain);
        // Exiting hands control back to the emulator's launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void kirjeHoiabKirjelduseTuhikudJaTapitahed() {
        // Spaces, a comma, a colon and non-ASCII letters in the fields, and a zero coordinate,
        // must come back unchanged.
        new Kirjed().lisaKirje("Pärnu maantee", "Õues, äärel: üks öö", 7, 0);
        assertTrue(kohad().get(0).endsWith("|Pärnu maantee|Õues, äärel: üks öö|7|0"));
    }
}
