/*
 * Draws the map image onto a larger background with half a screen of margin on each side, then
 * paints that background shifted by posx and posy so the red crosshair at the screen centre lies
 * on map pixel (posx, posy). The arrow keys move that point one pixel per press.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class graafika extends Canvas {

    Image kaart;
    Image taust;
    public int posx, posy;
    int klaius = 800;
    int kkorgus = 600;

    public graafika() {

        taust = Image.createImage(klaius + getWidth(), kkorgus + getHeight()); // Loome tausta

        try {
            Graphics bg = taust.getGraphics(); // Taustapildi konteksti saamine
            kaart = Image.createImage("/kaart.png"); // Loeme pildifaili

            bg.drawImage(kaart, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.LEFT); // Kaart nihutatakse poole ekraani võrra, et rist jääks punktile

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    protected void paint(Graphics g) {

        try {
            // With posx 430 on a screen 240 pixels wide, the background starts at -430, so the
            // centre column 120 shows background x 550, which is map x 430 after the 120-pixel
            // margin.
            g.drawImage(taust, -posx, -posy, Graphics.TOP | Graphics.LEFT); // Joonistamine vasakult yles nurgast
            g.setColor(255, 0, 0); // Punane
            g.drawLine(getWidth() / 2 - 5, getHeight() / 2, getWidth() / 2 + 5, getHeight() / 2); // L2biva horisontaaljoon 
            g.drawLine(getWidth() / 2, getHeight() / 2 - 5, getWidth() / 2, getHeight() / 2 + 5); // Vertikaalne joon
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void keyPressed(int key) {

        // Keeps posx within 0..klaius and posy within 0..kkorgus, then repaints after every key.
        if (getGameAction(key) == LEFT && posx > 0) {
            posx--;
        }

        if (getGameAction(key) == RIGHT && posx < klaius) {
            posx++;
        }

        if (getGameAction(key) == UP && posy > 0) {
            posy--;
        }

        if (getGameAction(key) == DOWN && posy < kkorgus) {
            posy++;
        }

        repaint();
    }
}
