import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas extends Canvas implements Runnable {

//=======================================picture module
    private Image[] images;
    private int[] imageIds;
    private byte[][] imageData = null;

    private boolean loadImage(int region, int imgIdx, int dataIdx) {
        try {
            images[imgIdx] = Image.createImage(imageData[dataIdx], 0, imageData[dataIdx].length);
            imageIds[imgIdx] = dataIdx;
            // Loading data 9..15 into slot 5 or 6 also fills three companion images from entries
            // 63 + 3 * (dataIdx - 9) onward; data 11 uses entries 69, 70 and 71. Slot 5 fills
            // 31..33 and slot 6 fills 34..36, matching what drawSprite reads.
            if ((imgIdx == 5) && (dataIdx >= 9) && (dataIdx <= 15)) {
                images[31] = Image.createImage(imageData[63 + 3 * (dataIdx - 9)], 0, imageData[63 + 3 * (dataIdx - 9)].length);
                images[32] = Image.createImage(imageData[64 + 3 * (dataIdx - 9)], 0, imageData[64 + 3 * (dataIdx - 9)].length);
                images[33] = Image.createImage(imageData[65 + 3 * (dataIdx - 9)], 0, imageData[65 + 3 * (dataIdx - 9)].length);
            } else if ((imgIdx == 6) && (dataIdx >= 9) && (dataIdx <= 15)) {
                images[34] = Image.createImage(imageData[63 + 3 * (dataIdx - 9)], 0, imageData[63 + 3 * (dataIdx - 9)].length);
                images[35] = Image.createImage(imageData[64 + 3 * (dataIdx - 9)], 0, imageData[64 + 3 * (dataIdx - 9)].length);
                images[36] = Image.createImage(imageData[65 + 3 * (dataIdx - 9)], 0, imageData[65 + 3 * (dataIdx - 9)].length);
            }
        } catch (Exception e) {
        }

        return true;
    }
//=======================================picture module

//--------------------------------------文件读取模块
    private String[] listLabels;

    private boolean openResource(String path) {
        try {
            //如果文件已经打开，先关闭；如果文件未打开，不进行操作
            closeResource();

            dataInput = new DataInputStream(getClass().getResourceAsStream(path));

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private boolean closeResource() {
        try {
            if (dataInput != null) {
                dataInput.close();
            }

        } catch (Exception e) {
            return false;
        } finally {
            dataInput = null;
            dataStream = null;
        }

        return true;
    }

    private boolean readBytes(byte[] b) {
        try {
            dataInput.read(b);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * A failed read returns 0, which callers cannot tell apart from a stored 0.
     */
    private int readShort() {
        try {
            return dataInput.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    private int readInt2() {
        try {
            return dataInput.readInt();
        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Format: a short count n, then n int lengths, then n byte blocks in the same order. All
     * lengths come before any data. A failed read yields length 0, so that entry becomes an empty
     * array.
     */
    private byte[][] readByteArrays() {
        // 读取二维数组
        int n = readShort();
        int[] heights = null;
        heights = new int[n];

        for (int i = 0; i < n; i++) {
            heights[i] = readInt2();
        }

        byte[][] data = new byte[heights.length][0];

        for (int i = 0; i < heights.length; i++) {
            data[i] = new byte[heights[i]];
            readBytes(data[i]);
        }
        return data;
    }

    /**
     * Format: an int count followed by that many UTF strings. Returns null if reading fails before
     * the array exists. A failure midway leaves the remaining entries null.
     */
    private String[] readStringTable(String resourcePath) {
        String[] table = null;
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            int count = input.readInt();
            table = new String[count];
            for (int i = 0; i < count; i++) {
                table[i] = input.readUTF();
            }

            input.close();
        } catch (Exception e) {
        }

        return table;
    }

    private InputStream dataStream;
    private DataInputStream dataInput;
//--------------------------------------文件读取模块

//--------------------------------------游戏主要模块

//--------------------------------------菜单
    private int[] angleTable;

    /**
     * Looks up a 128-step cycle from a 64-entry table: steps 0..63 return the entry as stored,
     * steps 64..127 return the negated entry at step & 0x3F. An entry of 32767 is returned as
     * 32768, so both halves reach the same magnitude.
     */
    private int lookupAngle(int index, int offset) {
        int magnitude = 32767;
        int flag = 0;
        int value = index << 5;
        // Operator precedence makes this (value + offset) & 0x7F, so the index wraps into 0..127;
        // for example index 1 and offset 40 give 72, which takes the negative branch and reads
        // angleTable[8].
        if ((index = value + offset & 0x7F) < 64) {
            if ((flag = angleTable[index]) == magnitude) {
                flag += 1;
            }
            return flag;
        }
        if ((flag = angleTable[index & 0x3F]) == magnitude) {
            flag += 1;
        }
        return -flag;
    }

    private int itemTotal;
    private int menuType;

    private void enterMenu(int type) {
        // While a menu is open, further requests are ignored until autoMode is cleared.
        if (autoMode == 1) {
            return;
        }
        menuSubState = 0;
        menuCursor = 0;
        autoMode = 1;
        blinkPhase2 = 0;
        setStoreNames(labels2[4], "");

        menuType = type;

        // Types 2 to 4 open sub-panels and leave audio alone. Types 0 and 1 fade channel 0, stop
        // the other channels and size the list.
        if (menuType >= 2) {
            switch (type) {
                case 2:
                    listCursor = 0;

                    menuSubState = 2;

                    break;
                case 3:
                    menuSubState = 1;
                    listScroll = 0;

                    break;
                case 4:
                    menuSubState = 4;

                    break;
            }
        } else {

            fadeChannel(0);
            stopChannel(1);
            stopChannel(2);
            stopChannel(3);

            if (type == 0) {
                itemTotal = mainMenuItems.length;
            } else {
                itemTotal = opMenu2Text.length;
            }
            listScroll = 0;

            scrollAmount = 0;
        }
    }

    private int selectedLine;
    private String[] mainMenuItems;
    private String[] optionNames;
    private String[] opMenu2Text;
    private String[] ofText;
    private String[] labels2;
    private String[] specialLabels;
    private byte listScroll;
    private byte listLength;
    private byte scrollAmount;
    private byte gridLength;
    private byte blinkTimer2;
    private Font font2;
    private byte[] dataBytes;

    private void drawMenu(Graphics g) {
        if (autoMode == 0) {
            return;
        }
        int x;
        int y;
        int w;
        int h;
        // Main box: width is 6 character widths plus 14, height is lineHeight times (items + 3)
        // plus 14, centred with >> 1. The cursor rectangle uses the same row step of lineHeight +
        // 5 as the text.
        if (menuType < 2) {
            w = 6 * charWidth2 + 14;
            h = lineHeight * (itemTotal + 3) + 14;
            x = (screenWidth - w) >> 1;
            y = (screenHeight - h) >> 1;

            drawGradientBox(g, x, y, 6 * charWidth2 + 14, lineHeight * (itemTotal + 3) + 14, 30, 30, 200);
            drawCenteredText(g, labels2[3], x + ((6 * charWidth2 + 14 - font2.stringWidth(labels2[3])) >> 1), y + 4 - 4, packColor(255, 255, 0));

            String[] txt = null;

            if (menuType == 0) {
                txt = mainMenuItems;
            } else {
                txt = opMenu2Text;
            }
            for (int i = 0; i < txt.length; i++) {
                drawCenteredText(g, txt[i], x + ((6 * charWidth2 + 14 - font2.stringWidth(txt[i])) >> 1), (y + 4 + lineHeight) + 10 + i * (lineHeight + 5) - 4, packColor(255, 255, 255));
            }

            g.setColor(packColor(255, 255, 0));
            g.drawRect((screenWidth - (w - 10)) >> 1, ((y + 4) + lineHeight) + 10 + menuCursor * (lineHeight + 5) - 1, w - 10, lineHeight + 2);

        }

        // Runs after the main box as well, so a sub-panel is drawn over it.
        switch (menuSubState) {
            case 2:
            case 12:
                w = charWidth2 * 7 + 8;
                h = optionNames.length * lineHeight + 6;
                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y, w, h, 30, 30, 200);

                String text;
                int corlor;

                for (int i = 0; i < optionNames.length; i++) {
                    if (listCursor == i) {
                        corlor = packColor(255, 255, 0);
                    } else {
                        corlor = packColor(255, 255, 255);
                    }

                    // Option 0 indexes ofText by its setting directly; the other options are
                    // offset by 5 into the same table.
                    if (i == 0) {
                        text = new StringBuffer(String.valueOf(optionNames[i])).append("   ").append(ofText[dataBytes[i + 10]]).toString();
                    } else {
                        text = new StringBuffer(String.valueOf(optionNames[i])).append("   ").append(ofText[dataBytes[i + 10] + 5]).toString();
                    }
                    drawCenteredText(g, text, x + 5, y + 2 + i * lineHeight - 4, corlor);
                }

                break;
            case 1:
            case 11:
                w = 127;
                h = 8 * lineHeight + (atlas[0][25][3] << 1) + 6;

                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y, w, h, 30, 30, 200);

                // Shows 8 rows from listScroll, so listLabels needs at least listScroll + 8
                // entries.
                for (int i = 0; i < 8; i++) {
                    drawCenteredText(g, listLabels[i + listScroll], ((screenWidth - charWidth2 * 10) >> 1) + 20, y - 4 + i * lineHeight + atlas[0][25][3], packColor(255, 255, 255));
                }
                // Post-increment toggles the arrow blink every sixth paint. Cases 1 and 4 share
                // this timer.
                if (blinkTimer2++ > 4) {
                    blinkPhase2 = (byte) (blinkPhase2 ^ 1);
                    blinkTimer2 = 0;
                }
                if (blinkPhase2 == 0) {
                    if (listScroll > 0) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][25][2]) >> 1, y + 3, atlas[0][25][0], atlas[0][25][1], atlas[0][25][2], atlas[0][25][3]);
                    }

                    // The down arrow shows while rows remain below the visible page.
                    if (listScroll < listLength - 7) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][26][2]) >> 1, (y + h) - atlas[0][26][3] - 3, atlas[0][26][0], atlas[0][26][1], atlas[0][26][2], atlas[0][26][3]);
                    }
                }
                break;
            case 20:
                x = (screenWidth - (charWidth2 * 6 + 24)) >> 1;
                y = (screenHeight - (lineHeight + 10 + (lineHeight + 5) * 2 + 5)) >> 1;

                drawGradientBox(g, x, y, charWidth2 * 6 + 24, lineHeight + 10 + (lineHeight + 5) * 2 + 5, 30, 30, 200);
                drawCenteredText(g, labels2[19], x + ((charWidth2 * 6 + 24 - font2.stringWidth(labels2[19])) >> 1), y + 4, packColor(255, 255, 0));

                for (int i = 0; i < 2; i++) {
                    drawCenteredText(g, labels2[i], x + ((charWidth2 * 6 + 24 - font2.stringWidth(labels2[i])) >> 1), (y + 4 + lineHeight) + 10 + i * (lineHeight + 5) - 4 + 1, packColor(255, 255, 255));
                }

                g.setColor(packColor(255, 255, 0));
                g.drawRect((screenWidth - (charWidth2 * 6 + 4)) >> 1, ((y + 4) + lineHeight) + 10 + selectedLine * (lineHeight + 5), charWidth2 * 6 + 4, lineHeight + 2);
                break;

            case 4:
                w = charWidth2 * 9 + 8;
                h = 8 * (lineHeight) + 6;
                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y - 3, w, h + 6, 30, 30, 200);

                for (int i = 0; i < 8; i++) {
                    // Row 2 of this list comes from specialLabels; the others come from labels2
                    // starting at 42.
                    if (i + scrollAmount == 2) {
                        text = specialLabels[0];
                    } else {
                        text = labels2[i + 42 + scrollAmount];
                    }
                    drawCenteredText(g, text, x + 1 + (w - font2.stringWidth(text)) / 2, y + (lineHeight) * i + 3 - 4, packColor(255, 255, 255));
                }

                if (blinkTimer2++ > 4) {
                    blinkPhase2 = (byte) (blinkPhase2 ^ 1);
                    blinkTimer2 = 0;
                }
                if (blinkPhase2 == 0) {
                    if (scrollAmount > 0) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][25][2]) >> 1, y, atlas[0][25][0], atlas[0][25][1], atlas[0][25][2], atlas[0][25][3]);
                    }

                    if (scrollAmount < gridLength - 7) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][26][2]) >> 1, (y + h) - atlas[0][26][3], atlas[0][26][0], atlas[0][26][1], atlas[0][26][2], atlas[0][26][3]);
                    }
                }

                break;
        }
    }

//--------------------------------------菜单

//--------------------------------------音频
    private void initChannels() {
        // Four channels; track -1 marks an empty channel, which stopChannel and fadeChannel test
        // for.
        channelState = new byte[4];
        channelTrack = new int[4];
        channelTimer = new int[4];
        channelFade = new int[4];
        for (int i = 0; i < 4; i++) {
            channelFade[i] = 0;
            channelTimer[i] = 0;
            channelTrack[i] = -1;
            channelState[i] = 0;
        }
    }

    private void stopAllChannels() {
        for (int i = 0; i < 4; i++) {
            stopChannel(i);
        }
    }

    private byte soundState;
    private byte[] channelState;
    private int[] channelTrack;
    private int[] channelTimer;
    private int[] channelFade;
    private Player player;
    private int currentTrack;
    private int currentSound;
    private final String[] soundFiles;

    /**
     * All four channels share one Player. Channels 1 to 3 accept only sounds whose soundIds entry
     * is 7; other requests are ignored.
     */
    private void playSound(int channel, int sound, int loops) {
        if (channel >= 1 && soundIds[sound] != 7) {
            return;
        }
        if (channelTrack[channel] != sound) {
            stopChannel(channel);
            channelTrack[channel] = sound;
        } else if (loops != -1 && soundIds[sound] != 7) {
            return;
        } else {
            int ch = channel;
            // restart the same track: reset the channel and stop the player if it owns it
            if (player != null && channelTrack[ch] != -1) {
                channelFade[ch] = 0;
                channelTimer[ch] = 0;
                if (ch == currentTrack) {
                    try {
                        currentSound = -1;
                        player.stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
        channelState[channel] = (byte) loops;
        channelTimer[channel] = 0;
        channelFade[channel] = 0;
        // Only these sound ids create a MIDI player; any other id just updates channel
        // bookkeeping. Starting one closes whatever the shared player was playing, on any channel.
        if (soundState != 0 && (soundIds[sound] == 2 || soundIds[sound] == 3 || soundIds[sound] == 4 || soundIds[sound] == 5
                || soundIds[sound] == 6 || soundIds[sound] == 7 || soundIds[sound] == 18 || soundIds[sound] == 19
                || soundIds[sound] == 20)) {
            try {
                try {
                    player.close();
                } catch (Exception e) {
                }
                player = null;
                player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream(soundFiles[soundIds[sound]])),
                        "audio/midi");
                player.realize();
                player.prefetch();
                player.setLoopCount(loops);
                if (soundState == 0) {
                    return;
                }
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                // Volume steps by 25; soundState 4 gives level 100.
                volume.setLevel(soundState * 25);
                player.start();
                // currentTrack records which channel owns the player, so stop and fade calls on
                // other channels leave it playing.
                currentTrack = channel;
                currentSound = soundIds[sound];
            } catch (Exception e) {
            }
        }
    }

    private void fadeChannel(int channel) {
        if (soundState == 0) {
            return;
        }
        if (player == null) {
            return;
        }
        if (channelTrack[channel] == -1) {
            return;
        }
        // 300 is Player.PREFETCHED: a prefetched player that has not started is left alone.
        if (player != null && player.getState() == 300) {
            return;
        }
        channelTimer[channel] = 0;
        if (channel == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }

        // The mask leaves the value at 300.
        channelFade[channel] = 0xffff & 0x12c;
    }

    private void fadeOutFirstChannel(int channel) {
        if (soundState == 0) {
            return;
        }
        if (channelTrack[0] == -1) {
            return;
        }
        // Acts only when channel 0 loops endlessly (-1).
        if (channelState[0] != -1) {
            return;
        }
        // 400 is Player.STARTED.
        if (player != null && player.getState() == 400 && 0 == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }
        channelFade[0] = 65278;
    }

    private void stopChannel(int channel) {
        // Before any player exists, channel bookkeeping is left untouched.
        if (player == null) {
            return;
        }
        if (channelTrack[channel] == -1) {
            return;
        }

        channelFade[channel] = 0;
        channelTrack[channel] = -1;
        channelTimer[channel] = 0;
        if (channel == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    //--------------------------------------音频
    private static void drawText(Graphics g, String text, int x, int y) {

        // y is the bottom of the text, not its top.
        g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);

    }

    private static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int flag) {
        g.drawRegion(img, sx, sy, w, h, flag, x, y, Graphics.LEFT | Graphics.TOP);

    }

    private static void drawImageAlpha(Graphics g, Image image, int x, int y, int alpha) {
        // Full alpha skips the per-call pixel copy, which costs w * h ints.
        if (alpha == 255) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Pixels whose RGB is 0xDE00FF become fully transparent. Every other pixel keeps
                // its RGB, and its alpha is bitwise-ANDed with the given alpha, so an opaque pixel
                // with alpha 128 ends up 0x80. alpha must be 0..255.
                if ((rgb[i + j * w] & 0x00FFFFFF) == 0x00DE00FF) {
                    rgb[i + j * w] &= 0x00FFFFFF;
                } else {
                    rgb[i + j * w] &= 0x00FFFFFF + (alpha << 24);
                }
            }
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    private static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // setClip replaces the clip rather than intersecting it. The image is shifted so source
        // point (sx, sy) lands at (x, y), and the caller's clip is restored afterwards.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Draws sprite region (sx, sy, sw, sh) of slot id into a w by h box. Certain slot and data
     * pairs swap in pre-scaled companion images instead of scaling at run time. Any other case
     * draws the region at full size.
     */
    private void drawSprite(Graphics g, int id, int x, int y, int w, int h, int sx, int sy, int sw, int sh, int type) {

        if ((w == 0) || (h == 0)) {
            return;
        }
        // The exact-size fast path is skipped only when slot 12 holds data entry 37.
        if ((w == sw) && (h == sh) && ((id != 12) || (imageIds[id] != 37))) {
            drawImageRegion(g, images[id], x, y, sx, sy, w, h, type);
        } else if ((id == 5) && (imageIds[id] >= 9) && (imageIds[id] <= 15)) {
            // w * 10 / sw is the drawn scale in tenths, truncated; w 30 and sw 40 give 7. sw must
            // be nonzero in every branch that divides by it. The first branch covers w == sw, so
            // sw 0 with w 0 never reaches the division.
            if ((w * 10 / sw) <= 8) {
                if ((w * 10 / sw) > 6) {
                    // Between 0.7 and 0.8 scale, the 4/5-size companion image is used and all
                    // source coordinates shrink to match; sx 20 becomes 16.
                    drawImageRegion(g, images[32], x, y, (sx << 2) / 5, (sy << 2) / 5, (sw << 2) / 5, (sh << 2) / 5, type);
                } else {
                    if ((w * 10 / sw) > 4) {
                        drawImageRegion(g, images[31], x, y, (sx * 3) / 5, (sy * 3) / 5, (sw * 3) / 5, (sh * 3) / 5, type);
                    } else {
                        drawImageRegion(g, images[33], x, y, (sx << 1) / 5, (sy << 1) / 5, (sw << 1) / 5, (sh << 1) / 5, type);
                    }
                }
            } else {
                drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 6) && (imageIds[id] >= 9) && (imageIds[id] <= 15)) {
            if ((w * 10 / sw) <= 8) {
                if ((w * 10 / sw) > 6) {
                    drawImageRegion(g, images[35], x, y, (sx << 2) / 5, (sy << 2) / 5, (sw << 2) / 5, (sh << 2) / 5, type);
                } else if ((w * 10 / sw) > 4) {
                    drawImageRegion(g, images[34], x, y, (sx * 3) / 5, (sy * 3) / 5, (sw * 3) / 5, (sh * 3) / 5, type);
                } else {
                    drawImageRegion(g, images[36], x, y, (sx << 1) / 5, (sy << 1) / 5, (sw << 1) / 5, (sh << 1) / 5, type);
                }
            } else {
                drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 16) && (imageIds[id] == 62)) {
            // Above unit scale, this sprite is centred on screenWidth2 rather than drawn at x.
            if ((w * 10 / sw) > 10) {
                drawImageRegion(g, images[16], (screenWidth2 - images[16].getWidth()) / 2, y, sx, sy, sw, sh, type);
            } else {
                drawImageRegion(g, images[16], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 7) && (imageIds[id] == 16)) {
            if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[7], x, y, sx, sy, sw, sh, type);
            } else if ((w * 10 / sw) > 4) {
                drawImageRegion(g, images[37], x, y, (sx << 1) / 3, (sy << 1) / 3, (sw << 1) / 3, (sh << 1) / 3, type);
            } else {
                drawImageRegion(g, images[38], x, y, sx / 3, sy / 3, sw / 3, sh / 3, type);
            }
        } else if ((id == 11) && (imageIds[id] == 36)) {
            // Above 1.2 scale, images[42] is used with coordinates enlarged by 3/2 and centred
            // horizontally. The other branches keep the bottom edge at y + h by shifting up by sh
            // - h.
            if ((w * 10 / sw) > 12) {
                drawImageRegion(g, images[42], (screenWidth2 - images[42].getWidth()) / 2, y, (sx * 3) / 2, (sy * 3) / 2, (sw * 3) / 2, (sh * 3) / 2, type);
            } else if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[11], (screenWidth2 - images[11].getWidth()) / 2, y - sh + h, sx, sy, sw, sh, type);
            } else {
                drawImageRegion(g, images[11], x, y - sh + h, sx, sy, sw, sh, type);
            }
        } else if ((id == 3) && (imageIds[id] == 4)) {
            if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[3], x, y, sx, sy, sw, sh, type);
            } else if ((w * 10 / sw) > 4) {
                drawImageRegion(g, images[39], x, y, (sx << 1) / 3, (sy << 1) / 3, (sw << 1) / 3, (sh << 1) / 3, type);
            } else {
                drawImageRegion(g, images[40], x, y, sx / 3, sy / 3, sw / 3, sh / 3, type);
            }
        } else if ((id == 2) && (imageIds[id] == 3) && (sx == atlas[1][30][0]) && (sy == atlas[1][30][1])) {
            if (w > 33) {
                drawImageRegion(g, images[41], x + (w - 37) / 2, (y + h) - 40, 0, 0, 37, 40, type);
            } else if (w > 23) {
                drawImageRegion(g, images[41], x + (w - 27) / 2, (y + h) - 30, 37, 0, 27, 30, type);
            } else if (w > 14) {
                drawImageRegion(g, images[2], x + (w - sw) / 2, (y + h) - sh, sx, sy, sw, sh, type);
            } else if (w > 8) {
                drawImageRegion(g, images[41], x + (w - 11) / 2, (y + h) - 12, 64, 0, 11, 12, type);
            } else {
                drawImageRegion(g, images[41], x + (w - 4) / 2, (y + h) - 4, 64, 12, 4, 4, type);
            }
        } else {
            drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
        }

    }

    private static int packColor(int r, int g, int b) {
        // Packs as 0xRRGGBB by addition, so each component must be 0..255; packColor(255, 255, 0)
        // gives 0xFFFF00.
        return b + (g << 8) + (r << 8 << 8);
    }

//--------------------------------------游戏主要模块

//--------------------------------------系统模块
    private boolean running;
    private boolean enabled = true;
    private boolean finished;

    private long clock;

    private Random random;

    private int screenWidth;
    private int screenHeight;
    private int cursorX;
    private int cursorY;
    private int charWidth2;
    private int lineHeight;
    private int baseline;
    private int dataLoaded;
    private int pageIndex;
    private int fadeStep;
    private int screenWidth2;
    private int screenHeight2;

    private static int instanceCount;
    private int idleTicks;

    private int[] soundIds;

    private byte autoMode;
    private byte menuSubState;
    private byte menuCursor;
    private byte blinkPhase2;
    private byte listCursor;

    private byte activeIcon;

    private int frame = 0;

    public final void keyPressed(int k) {
        // When enabled, any key once frame reaches 5 jumps frame to 40.
        if (enabled) {
            if (frame >= 5) {
                frame = 40;
            }
        } else {
            // 48..57 are the Canvas digit key codes and set bits 0..9. Star sets bit 10 and pound
            // sets bit 11. The negative device codes set bits 16 to 22. Bits are only set here,
            // and instanceCount is static, so every instance shares them.
            if (k == 48) {
                instanceCount |= 1;
            }
            if (k == 49) {
                instanceCount |= 2;
            }
            if (k == 50) {
                instanceCount |= 4;
            }
            if (k == 51) {
                instanceCount |= 8;
            }
            if (k == 52) {
                instanceCount |= 0x10;
            }
            if (k == 53) {
                // Keys 5 and -5 also reset idleTicks.
                instanceCount |= 0x20;
                idleTicks = 0;
            }
            if (k == 54) {
                instanceCount |= 64;
            }
            if (k == 55) {
                instanceCount |= 128;
            }
            if (k == 56) {
                instanceCount |= 256;
            }
            if (k == 57) {
                instanceCount |= 512;
            }

            if (k == 42) {//*
            
                instanceCount |= 1024;
            }
            if (k == 35) {//#
            
                instanceCount |= 2048;
            }

            if ((k == 1) || (k == -1)) {
                instanceCount |= 1 << 17;
            }

            if (k == -2) {
                instanceCount |= 1 << 19;
            }
            if (k == -3) {
                instanceCount |= 1 << 16;
            }
            if (k == -4) {
                instanceCount |= 1 << 18;
            }

            if (k == -5) {
                instanceCount |= 1 << 20;
                idleTicks = 0;
            }

            if (k == -6) {
                instanceCount |= 1 << 21;
            }
            if (k == -7) {
                instanceCount |= 1 << 22;
            }
        }
    }

//--------------------------------------系统模块
    private short[][][] atlas = null;
//--------------------------------------引擎模块
    private byte[] dataBuffer = null;

}
