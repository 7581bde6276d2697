import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
  private Random random;
  private boolean running;
  // set while a record read or write has to be retried
  private boolean ioPending;
  private long currentTime;
  private long lastExecTime;
  private int screenWidth;
  private int screenHeight;
  private int gameMode;
  private int gameStep;
  private int charWidth;
  private int lineHeight;
  private int fontHeight;
  private int frameDelay;
  private int screenState;
  // 16.16 fixed-point factor for layout sizes
  private int scale;
  private int canvasWidth;
  private int canvasHeight;
  private int tickCount;
  private int lastTextTick;
  private int keyState;
  private int textState;
  private int typeCounter;
  private int textBoxX;
  private int textBoxY;
  private int textBoxWidth;
  private int textBoxHeight;
  private int textColumns;
  private int textRows;
  private int textColor;
  private int textPos;
  private int typeDelay;
  private int textPage;
  private int textMode;
  private int textLine;
  private int textColumn;
  private int textBackgroundMode;
  private int vibraStart;
  private int vibraDuration;
  private int[] sectionSizes;
  private int sectionCount;
  private int slideSpeed;
  private int slideDirection;
  private int slidePosition;
  private int[] menuState;
  private int totalScore;
  private long textTimeMark;
  private char[] textChars;
  private char[][] textLines = new char[4][40];
  private byte textFlag;
  private byte textSkipDraw;
  private byte cursorBlink;
  private byte blinkCounter;
  private byte blinkPhase;
  private byte charPending;
  private byte textAutoAdvance;
  private byte[] saveData;
  private byte vibraEnabled;
  private byte vibrating;
  private byte textPaused;
  private Image[] images;
  private String[] texts;
  private Font defaultFont;
  private Font menuFont;
  private Font currentFont;
  private byte extraLeading = 0;
  private byte baselineOffset = 0;
  private int cellWidth;
  private int cellHeight;
  private int spriteFlag = 0;
  private short[][][] spriteRects = null;
  private byte[] resourceBytes = null;
  private int unlockedStages;
  private Triple[] sceneObjects;
  private int objectIndex;
  private byte[] objectTypes;
  private int selectedObject;
  private byte[] stageOrder;
  private int textBackground;
  private byte textColorCode;
  private String titleText;
  private String bodyText;
  private byte[] recordData;

  private void drawObjects(Graphics graphics, int offset) {
    int index = objectIndex;
    int drawn = 0;
    // Flag 2 reaches drawSprite for this call only and is reset to 0 at the end.
    if (objectTypes[index + offset] == 11 && offset != 0) {
      spriteFlag = 2;
    }
    graphics.setColor(pack(42, 42, 42));
    byte type;
    // Walks up to six slots of a ring starting at objectIndex and stops at the first type other
    // than 11 or 8. index + offset must stay inside objectTypes and sceneObjects.
    while (drawn < 6 && ((type = objectTypes[index + offset]) == 11 || type == 8)) {
      if (type != -1) {
        short sourceX = spriteRects[2][type][0];
        int width;
        int height;
        if (objectTypes[index + offset] == 11) {
          // Sizes are 16.16 fixed point: scale 0x10000 gives 140 x 340 here and 0x8000 gives 70 x
          // 170.
          width = 140 * sceneObjects[index + offset].scale >> 16;
          height = 340 * sceneObjects[index + offset].scale >> 16;
          if (width > 0 && height > 0 && height < 300 && selectedObject != -1 && selectedObject == index + offset && offset != 0) {}
        } else {
          width = 123 * sceneObjects[index + offset].scale >> 16;
          height = 190 * sceneObjects[index + offset].scale >> 16;
        }
        // Objects shrunk to nothing or taller than 300 px are skipped but still count towards the
        // six.
        if (width <= 0 || height <= 0 || height > 300) {
          if (++index >= 6) {
            index = 0;
          }
          drawn++;
          continue;
        }
        // Type 11 is only measured; only type 8 sprites are drawn.
        if (type != 11) {
          drawSprite(graphics, 3, sceneObjects[index + offset].x - (width >> 1),
              sceneObjects[index + offset].y - spriteRects[2][type][3] + 20 + 15, width, height, sourceX,
              spriteRects[2][type][1], spriteRects[2][type][2], spriteRects[2][type][3], spriteFlag);
        }
      }
      if (++index >= 6) {
        index = 0;
      }
      drawn++;
    }
    spriteFlag = 0;
  }

  private void drawStageSelect(Graphics graphics) {
    // Nothing is drawn while the high nibble of screenState is 0xF.
    if ((screenState & 0xf0) == 240) {
      return;
    }
    clearScreen(graphics);
    drawCenteredText(graphics, texts[21], (screenWidth - currentFont.stringWidth(texts[21]) >> 1) + 1, 1, pack(98, 98, 98));
    drawCenteredText(graphics, texts[21], screenWidth - currentFont.stringWidth(texts[21]) >> 1, 0, pack(234, 173, 15));
    int boxWidth = screenWidth - (20 * scale >> 16);
    int top = 20 * scale >> 16;
    int padding = 4 * scale >> 16;
    // Six equal rows share the height left after the title line, top margin and one more line with
    // padding. With screenHeight 208, lineHeight 16, top 20 and padding 4 that is (208 - 56) / 6 =
    // 25.
    int rowHeight = (screenHeight - (lineHeight + top + (lineHeight + padding))) / 6;
    int stageCount;
    if ((stageCount = this.unlockedStages) > 6) {
      stageCount = 6;
    }
    String[] ranks = {" [  -  ]", " [  -  ]", " [RANK B]", " [RANK A]", " [RANK S]"};
    for (int row = 0; row < 6; row++) {
      int rowY = lineHeight + top + row * rowHeight;
      graphics.setColor(pack(128, 128, 128));
      graphics.fillRect(screenWidth - boxWidth >> 1, rowY - (padding >> 1), boxWidth, lineHeight + padding);
      graphics.setColor(pack(88, 88, 88));
      graphics.drawRect(screenWidth - boxWidth >> 1, rowY - (padding >> 1), boxWidth, lineHeight + padding);
      String s;
      if (row < stageCount) {
        // saveData[216 + stage] holds a rank index from 0 to 4; 0 and 1 both show no rank.
        s = new StringBuffer(String.valueOf(texts[22])).append(row + 1).append(ranks[saveData[216 + stageOrder[row]]]).toString();
      } else {
        s = texts[41];
      }
      // Each label is drawn twice, a grey shadow one pixel down-right and the text over it. The
      // selected row is redrawn in gold afterwards.
      drawCenteredText(graphics, s, (screenWidth - currentFont.stringWidth(s) >> 1) + 1 + 1, rowY - 1 + 1 - 4 + 1, pack(88, 88, 88));
      drawCenteredText(graphics, s, (screenWidth - currentFont.stringWidth(s) >> 1) + 1, rowY - 1 - 4 + 1, pack(178, 178, 178));
    }
    int selectedY = lineHeight + top + menuState[10] * rowHeight;
    String s;
    if (menuState[10] < stageCount) {
      s = new StringBuffer(String.valueOf(texts[22])).append(menuState[10] + 1).append(ranks[saveData[216 + stageOrder[menuState[10]]]]).toString();
    } else {
      s = texts[41];
    }
    drawCenteredText(graphics, s, (screenWidth - currentFont.stringWidth(s) >> 1) + 1, selectedY - 1 - 4 + 1, pack(234, 173, 15));
    // The orange double frame marks the selection only while menuState[11] is 0.
    if (menuState[11] == 0) {
      graphics.setColor(pack(255, 128, 0));
      graphics.drawRect(screenWidth - boxWidth >> 1, selectedY - (padding >> 1), boxWidth, lineHeight + padding);
      graphics.drawRect((screenWidth - boxWidth >> 1) + 1, selectedY - (padding >> 1) + 1, boxWidth - 2, lineHeight + padding - 2);
    }
  }

  private void drawOptionsMenu(Graphics graphics) {
    if ((screenState & 0xf0) == 240) {
      return;
    }
    clearScreen(graphics);
    drawCenteredText(graphics, texts[23], 6, 5, pack(90, 90, 90));
    drawCenteredText(graphics, texts[23], 5, 5, pack(255, 255, 255));
    int lineWidth = screenWidth - (currentFont.stringWidth(texts[23]) + 15);
    int lineX = 10 + currentFont.stringWidth(texts[23]);
    // striped rule beside the title
    for (int line = 0; line < lineHeight >> 1; line++) {
      graphics.drawLine(lineX, 5 + (line << 1), lineX + lineWidth, 5 + (line << 1));
    }
    int iconWidth = spriteRects[3][3][2] * scale >> 16;
    int iconHeight = spriteRects[3][3][3] * scale >> 16;
    int iconY = 5 + lineHeight + 10;
    drawSprite(graphics, 1, 5, iconY, iconWidth, iconHeight, spriteRects[3][3][0], spriteRects[3][3][1], spriteRects[3][3][2], spriteRects[3][3][3], 0);
    // Wider screens draw the list and score in menuFont. defaultFont is restored before the
    // dialog, so its sizes use the default metrics.
    if (screenWidth > 200) {
      setFont2(menuFont);
      graphics.setFont(currentFont);
    }
    int listY = iconY + iconHeight;
    int itemWidth = screenWidth - (20 * scale >> 16);
    int itemHeight = 30 * scale >> 16;
    int itemStep = 36 * scale >> 16;
    for (int item = 0; item < 3; item++) {
      graphics.setColor(pack(125, 125, 125));
      graphics.fillRect(screenWidth - itemWidth >> 1, listY + item * itemStep, itemWidth, itemHeight);
      graphics.setColor(pack(65, 65, 65));
      graphics.drawRect(screenWidth - itemWidth >> 1, listY + item * itemStep, itemWidth, itemHeight);
      // Each option shows its stored value from saveData[222..224] plus one.
      String s = new StringBuffer(String.valueOf(texts[item + 24])).append(texts[27]).append(saveData[item + 222] + 1).toString();
      drawCenteredText(graphics, s, (screenWidth - currentFont.stringWidth(s) >> 1) + 1, listY + item * itemStep + (itemHeight - lineHeight >> 1) + 1 - 4, pack(90, 90, 90));
      drawCenteredText(graphics, s, screenWidth - currentFont.stringWidth(s) >> 1, listY + item * itemStep + (itemHeight - lineHeight >> 1) - 4, pack(190, 190, 190));
    }
    String s = new StringBuffer(String.valueOf(texts[24 + menuState[10]])).append(texts[27]).append(saveData[222 + menuState[10]] + 1)
        .toString();
    drawCenteredText(graphics, s, screenWidth - currentFont.stringWidth(s) >> 1, listY + menuState[10] * itemStep + (itemHeight - lineHeight >> 1) - 4, pack(234, 173, 15));
    int selectedY = listY + menuState[10] * itemStep;
    int selectedHeight = itemHeight;
    if (menuState[11] == 0) {
      graphics.setColor(pack(255, 128, 0));
      graphics.drawRect(screenWidth - itemWidth >> 1, listY + menuState[10] * itemStep, itemWidth, itemHeight);
      graphics.drawRect((screenWidth - itemWidth >> 1) + 1, listY + menuState[10] * itemStep + 1, itemWidth - 2, itemHeight - 2);
    }
    int scoreWidth = screenWidth - (40 * scale >> 16);
    int scoreY = screenHeight - itemHeight - (10 * scale >> 16);
    graphics.setColor(pack(255, 255, 255));
    graphics.fillRect(screenWidth - scoreWidth >> 1, scoreY, scoreWidth, itemHeight);
    graphics.setColor(pack(128, 128, 128));
    graphics.drawRect(screenWidth - scoreWidth >> 1, scoreY, scoreWidth, itemHeight);
    // score shown as five digits with leading zeros
    String scoreText = new StringBuffer(String.valueOf(texts[28])).append(totalScore / 10000 % 10).append(totalScore / 1000 % 10)
        .append(totalScore / 100 % 10).append(totalScore / 10 % 10).append(totalScore % 10).toString();
    // Only the low five digits show, so 123456 displays as 23456.
    drawCenteredText(graphics, scoreText, screenWidth - currentFont.stringWidth(scoreText) >> 1, scoreY + (itemHeight - lineHeight >> 1) - 4, pack(0, 0, 0));
    if (screenWidth > 200) {
      setFont2(defaultFont);
      graphics.setFont(currentFont);
    }
    if (menuState[19] != 0) {
      int dialogX = screenWidth - (charWidth * 6 + 24) >> 1;
      int dialogY = textBoxY + textBoxHeight + 2;
      drawGradientBox(graphics, dialogX, dialogY, charWidth * 6 + 24, (lineHeight + 5 << 1) + 5, 0, 0, 0);
      for (int option = 0; option < 2; option++) {
        drawCenteredText(graphics, texts[option], dialogX + (charWidth * 6 + 24 - currentFont.stringWidth(texts[option]) >> 1), dialogY + 4 + option * (lineHeight + 5),
            pack(255, 255, 255));
      }
      graphics.setColor(pack(255, 255, 0));
      graphics.drawRect(screenWidth - (charWidth * 6 + 4) >> 1, dialogY + 4 + menuState[20] * (lineHeight + 5), charWidth * 6 + 4, lineHeight + 2);
    }
    if (menuState[6] == 0) {
      // Bits 0 and 4 of menuState[5] decide whether the left and right arrows show.
      if ((menuState[5] & 1) != 0) {
        int arrowWidth = spriteRects[1][18][2] * scale >> 16;
        int arrowHeight = spriteRects[1][18][3] * scale >> 16;
        drawSprite(graphics, 2, 0, selectedY + (selectedHeight - arrowHeight >> 1), arrowWidth, arrowHeight, spriteRects[1][18][0], spriteRects[1][18][1], spriteRects[1][18][2],
            spriteRects[1][18][3], 0);
      }
      if ((menuState[5] & 0x10) != 0) {
        int arrowWidth = spriteRects[1][19][2] * scale >> 16;
        int arrowHeight = spriteRects[1][19][3] * scale >> 16;
        drawSprite(graphics, 2, screenWidth - arrowWidth, selectedY + (selectedHeight - arrowHeight >> 1), arrowWidth, arrowHeight, spriteRects[1][19][0], spriteRects[1][19][1], spriteRects[1][19][2],
            spriteRects[1][19][3], 0);
      }
    }
  }

  // flags: low nibble text mode, 0x10 blinking cursor, 0x20 centre horizontally,
  // 0x40 centre vertically, 0x80 keep background between pages
  private void startTextBox(String text, int boxX, int boxY, int columns, int rows, int delay, int flags, int background) {
    textChars = null;
    // Lets the previous array be collected before the new one is allocated.
    System.gc();
    textChars = new char[text.length()];
    text.getChars(0, text.length(), textChars, 0);
    // Rows that would not fit are cut to one fewer than fit, e.g. screenHeight 208 and cellHeight
    // 16 give 12. textLines holds 4 rows of 40 columns, so rows and columns must stay within
    // those.
    if (rows * cellHeight > screenHeight) {
      rows = screenHeight / cellHeight - 1;
    }
    for (int line = 0; line < textLines.length; line++) {
      for (int column = 0; column < textLines[textLine].length; column++) {
        textLines[line][column] = ' ';
      }
    }
    if ((flags & 0x20) != 0) {
      // The shift applies to boxX + screenWidth - width, so boxX is halved too. For example, boxX
      // 0, screenWidth 176 and 10 columns of 8 px give (176 - 86) >> 1 = 45.
      this.textBoxX = boxX + screenWidth - (columns * cellWidth + 6) >> 1;
    } else {
      this.textBoxX = boxX;
    }
    if ((flags & 0x40) != 0) {
      this.textBoxY = boxY + screenHeight - (rows * cellHeight + 6) >> 1;
    } else {
      this.textBoxY = boxY;
    }
    textColumns = columns;
    textRows = rows;
    // The box is 6 px larger than its text cells in each direction.
    textBoxWidth = columns * cellWidth + 6;
    textBoxHeight = rows * cellHeight + 6;
    textFlag = 0;
    textState = 1;
    textLine = 0;
    textColumn = 0;
    textPos = 0;
    textPage = 0;
    typeDelay = 0;
    textMode = flags & 0xf;
    cursorBlink = 0;
    textBackgroundMode = 0;
    textSkipDraw = 0;
    textAutoAdvance = 0;
    textTimeMark = currentTime;
    if ((flags & 0x10) != 0) {
      cursorBlink = 1;
    }
    if ((flags & 0x80) != 0) {
      textBackgroundMode = 1;
    }
    textColor = pack(255, 255, 255);
    Graphics graphics;
    // background is packed as 0xRRGGBB. The box is pre-rendered into images[4], which
    // updateTextBox then draws characters into.
    drawGradientBox(graphics = images[4].getGraphics(), 0, 0, textBoxWidth, textBoxHeight + 2, background >> 16, background >> 8 & 0xff, background & 0xff);
    this.textBackground = background;
    charPending = 0;
    textColorCode = -1;
  }

  private void resetTextState() {
    // Only an active text box is reset.
    if ((textState & 0xf) == 0) {
      return;
    }
    textState = 0;
    textAutoAdvance = 0;
  }

  // '\u25a0' breaks the line, '\u25bc' ends a page, '\u25cb' is followed by a colour code
  private int advanceText(int unused) {
    // Returns 1 when it stopped at a line or page break and 0 when it placed one character.
    charPending = 0;
    int repeat;
    do {
      if (textColumn == 0) {
        for (int column = 0; column < textLines[textLine].length; column++) {
          textLines[textLine][column] = ' ';
        }
      }
      repeat = 0;
      // A full line moves on to the next one. Past the last row the page is full (state 3) and the
      // row index stays on the last row. This path returns 1 without placing a character.
      if (textState != 4 && textState != 5 && textColumn >= textColumns) {
        textLine++;
        if (textLine >= textRows) {
          textLine = textRows - 1;
          textState = 3;
          textTimeMark = currentTime;
          if (textPos + 1 < textChars.length && textChars[textPos] == '\u25bc') {
            if (textPos + 1 == textChars.length) {
              if (textMode == 1) {
                textState = 5;
              } else {
                textState = 4;
              }
            } else {
              textPos++;
            }
          }
        } else {
          textColumn = 0;
        }
        return 1;
      }
      if (textChars[textPos] == '\u25cb') {
        if (textChars[textPos + 1] == '\u25cb') {
          textColorCode = -1;
        } else {
          textColorCode = (byte) ((textChars[textPos + 1] & 0xff) + 63 - 79);
        }
        textPos += 2;
      } else {
        if (textChars[textPos] != '\u25a0' && textChars[textPos] != '\u25bc') {
          // With repeat still 0, this jump to the loop test leaves the loop, so an ordinary
          // character falls through and is stored below. Only a colour code sets repeat and scans
          // on.
          continue;
        }
        switch (textChars[textPos]) {
        case '\u25a0':
          if (textColumn != 0) {
            textLine++;
            if (textLine >= textRows) {
              textLine = textRows - 1;
              textState = 3;
              textTimeMark = currentTime;
            } else {
              textColumn = 0;
            }
          }
          textPos++;
          return 1;
        case '\u25bc':
          if (textChars.length - 2 <= textPos) {
            if (textMode == 1) {
              textState = 5;
            } else {
              textState = 4;
            }
          } else {
            textPos++;
            textState = 3;
          }
          textTimeMark = currentTime;
          return 1;
        default:
          break;
        }
      }
      repeat = 1;
    } while (repeat != 0);
    // Places one visible character per call. charPending tells updateTextBox to draw just this
    // cell.
    textLines[textLine][textColumn++] = textChars[textPos++];
    charPending = 1;
    return 0;
  }

  private void updateTextBox() {
    Object o = null;
    if ((textState & 0xf) != 0) {
      Graphics graphics;
      (graphics = images[4].getGraphics()).setFont(currentFont);
      if (textBackgroundMode == 0) {
        if (textAutoAdvance != 0) {
          graphics.setColor(pack(255, 255, 255));
          graphics.fillRect(0, 0, images[4].getWidth(), images[4].getHeight());
        }
        textBackgroundMode = 16;
      }
      if (textPaused != 0) {
        return;
      }
      if (textSkipDraw != 0) {
        textSkipDraw = 0;
        return;
      }
      if (charPending != 0) {
        if (textLines[textLine] != null) {
          drawCenteredText(graphics, new String(textLines[textLine], textColumn - 1, 1), 4 + (textColumn - 1) * cellWidth, -1 + cellHeight * textLine + 3, textColor);
        }
        charPending = 0;
      }
      switch (textState & 0xf) {
      case 1:
        typeCounter = 0;
        textState++;
        return;
      case 2:
        // Types normally unless a skip key (0x100000 or 0x20) is down. Keys are ignored during
        // auto advance and until two columns of the line are filled. One character comes every
        // typeDelay + 1 updates, so typeDelay 2 types on every third frame.
        if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0 || textAutoAdvance != 0 || textColumn < 2) {
          if (typeCounter++ >= typeDelay) {
            typeCounter = 0;
            advanceText(0);
            return;
          }
          break;
        }
        // a key press shows the rest of the page at once
        do {
          advanceText(0);
        } while (textState != 3 && textState != 4);
        // Characters placed by that loop were never drawn one by one, so the whole page is redrawn
        // from textLines.
        for (int line = 0; line < textRows; line++) {
          if (textLines[line] != null) {
            for (int column = 0; column < textLines[line].length; column++) {
              drawCenteredText(graphics, new String(textLines[line], column, 1), 4 + column * cellWidth, -1 + cellHeight * line + 3, textColor);
            }
          }
        }
        return;
      case 3:
      case 4:
        if (textAutoAdvance != 0) {
          // Auto advance waits 1600 ms after the page stopped. A finished text then closes (state
          // 128) and sets textAutoAdvance to 2, while a full page turns over.
          if (currentTime - textTimeMark > 1600L) {
            if ((textState & 0xf) == 4) {
              textState = 128;
              for (int line = 0; line < textLines.length; line++) {
                for (int column = 0; column < textLines[textLine].length; column++) {
                  textLines[line][column] = ' ';
                }
              }
              textAutoAdvance = 2;
              return;
            }
            for (int line = 0; line < textLines.length; line++) {
              for (int column = 0; column < textLines[textLine].length; column++) {
                textLines[line][column] = ' ';
              }
            }
            textLine = 0;
            textColumn = 0;
            textPage++;
            textState = 1;
            // The next update returns early, so the fresh page starts typing one frame later.
            textSkipDraw = 1;
            // With background mode 1 the gradient is repainted for the new page. Otherwise mode 0
            // makes the next update clear the box to white when auto advance is on.
            if ((textBackgroundMode & 0xf) == 1) {
              drawGradientBox(graphics, 0, 0, textBoxWidth, textBoxHeight + 2, textBackground >> 16, textBackground >> 8 & 0xff, textBackground & 0xff);
            } else {
              textBackgroundMode = 0;
            }
            lastTextTick = tickCount;
            return;
          }
          break;
        }
        // Clearing keyState consumes the press so it does not also act on the next page.
        if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
          keyState = 0;
          if ((textState & 0xf) != 4) {
            for (int line = 0; line < textLines.length; line++) {
              for (int column = 0; column < textLines[textLine].length; column++) {
                textLines[line][column] = ' ';
              }
            }
            textLine = 0;
            textColumn = 0;
            textPage++;
            textState = 1;
            textSkipDraw = 1;
            if ((textBackgroundMode & 0xf) == 1) {
              drawGradientBox(graphics, 0, 0, textBoxWidth, textBoxHeight + 2, textBackground >> 16, textBackground >> 8 & 0xff, textBackground & 0xff);
            } else {
              textBackgroundMode = 0;
            }
            lastTextTick = tickCount;
            return;
          }
          textState = 128;
          for (int line = 0; line < textLines.length; line++) {
            for (int column = 0; column < textLines[textLine].length; column++) {
              textLines[line][column] = ' ';
            }
          }
        } else if (textMode == 2 && (textState & 0xf) == 3) {
          // In mode 2 a full page goes straight on to the next one without a key press.
          textState = 1;
        }
        lastTextTick = tickCount;
        // The cursor phase flips every fifth waiting update.
        if (cursorBlink != 0 && blinkCounter++ >= 4) {
          blinkCounter = 0;
          blinkPhase ^= 1;
        }
        break;
      default:
        break;
      }
    }
  }

  private static int absValue(int value) {
    // Integer.MIN_VALUE comes back negative, since its negation overflows.
    if (value < 0) {
      value = -value;
    }
    return value;
  }

  private void clearScreen(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  // vertical gradient from the given colour towards black, with a grey double frame
  private static void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue) {
    int rowY = y;
    int redOffset = 0;
    int greenOffset = 0;
    int blueOffset = 0;
    // Steps are colour << 15 per row and offsets are shifted down by 16, so the last row is about
    // half the start colour. For example, red 200 over 21 rows gives step 327680 and 200 - 95 =
    // 105 on the last filled row. height must be at least 2, because height - 1 is a divisor.
    int redStep = (red << 15) / (height - 1);
    int greenStep = (green << 15) / (height - 1);
    int blueStep = (blue << 15) / (height - 1);
    int rows = height - 1;
    while (rows-- != 0) {
      graphics.setColor(pack(red + (redOffset >> 16), green + (greenOffset >> 16), blue + (blueOffset >> 16)));
      redOffset -= redStep;
      greenOffset -= greenStep;
      blueOffset -= blueStep;
      graphics.fillRect(x, rowY, width - 1, 1);
      rowY++;
    }
    graphics.setColor(pack(128, 128, 128));
    graphics.drawRect(x, y, width, height);
    graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(pack(198, 198, 198));
    graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
  }

  private void setFont2(Font font) {
    this.currentFont = font;
    // charWidth is the width of two 'a' characters, half the width of "aaaa".
    charWidth = this.currentFont.stringWidth("aaaa") >> 1;
    fontHeight = lineHeight = this.currentFont.getHeight();
    baselineOffset = 2;
    if (extraLeading != 0) {
      lineHeight += 2;
      baselineOffset = 0;
    }
  }

  private void drawCenteredText(Graphics graphics, String s, int x, int y, int color) {
    graphics.setColor(color);
    // Converts the top of a line to a baseline by adding the font height, half the extra leading
    // and baselineOffset (2 without extra leading, 0 with it).
    drawText(graphics, s, x, y + fontHeight + (lineHeight - fontHeight >> 1) + baselineOffset);
  }

  private void setMessages(String titleText, String bodyText) {
    this.titleText = titleText;
    this.bodyText = bodyText;
  }

  private int randomInt(int bound) {
    int value;
    // The remainder lies within -(bound-1)..bound-1, so the result is 0..bound-1. bound 0 throws
    // ArithmeticException.
    if ((value = random.nextInt() % bound) < 0) {
      value = -value;
    }
    return value;
  }

  private static void sleep(int millis) {
    try {
      // An interrupt ends the sleep early without being reported.
      Thread.sleep(millis);
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void vibrate(int mode, int duration) {
    if (vibraEnabled == 0) {
      return;
    }
    if (mode == 0) {
      try {
        // Failures from the vibration calls are ignored so the game keeps running; vibrating still
        // follows the request.
        DeviceControl.stopVibra();
      } catch (Exception e) {}
      vibrating = 0;
      return;
    }
    try {
      DeviceControl.startVibra(1, duration);
    } catch (Exception e) {}
    vibrating = 1;
    vibraDuration = duration;
    // The start time is truncated to int.
    vibraStart = (int) currentTime;
  }

  private void startSlide(int direction, int unused) {
    slideDirection = (byte) direction;
    // Direction 1 slides from 0 upwards by 20 per step; any other direction starts at 60 and goes
    // down by 20.
    if (direction == 1) {
      slidePosition = 0;
      slideSpeed = 20;
      return;
    }
    slidePosition = 60;
    slideSpeed = -20;
  }

  // record offset of a section: 2000 plus the sizes of the sections before it, 255 for the end
  private int sectionOffset(int section) {
    // With sizes {10, 20, 30} and sectionCount 3, section 0 gives 2000, section 2 gives 2030 and
    // 255 gives 2060.
    int offset = 2000;
    if (section == 255) {
      for (int n = 0; n < sectionCount; n++) {
        offset += sectionSizes[n];
      }
      return offset;
    }
    // Section 0 gives 2000 on either path.
    if (section <= sectionCount || section != 0) {
      for (int n = 0; n < section; n++) {
        offset += sectionSizes[n];
      }
      return offset;
    }
    return offset;
  }

  // stores value little-endian in size bytes at offset and saves the record
  private void saveIntValue(int offset, int value, int size) {
    // Retries the whole write until no IOException is thrown. recordData must already hold a
    // record covering offset + size.
    ioPending = true;
    while (ioPending) {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
        ByteArrayOutputStream buffer = stream;
        OutputStream output = stream;
        stream.write(value & 0xff);
        for (int n = 1; n < size; n++) {
          // Little-endian, so value 0x1234 with size 2 stores 0x34 then 0x12.
          output.write(value >> n * 8 & 0xff);
        }
        byte[] bytes = buffer.toByteArray();
        buffer.close();
        System.arraycopy(bytes, 0, recordData, offset, size);
        saveRecord(recordData);
        output.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
  }

  private void saveByteArray(int offset, byte[] bytes) {
    ioPending = true;
    while (ioPending) {
      try {
        ByteArrayOutputStream stream;
        OutputStream output = stream = new ByteArrayOutputStream();
        for (int n = 0; n < bytes.length; n++) {
          output.write(bytes[n] & 0xff);
        }
        byte[] copy = stream.toByteArray();
        stream.close();
        System.arraycopy(copy, 0, recordData, offset, copy.length);
        saveRecord(recordData);
        output.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
  }

  // reads a little-endian value of size bytes at offset from the freshly loaded record
  private int readIntValue(int offset, int size) {
    int value = 0;
    ioPending = true;
    while (ioPending) {
      try {
        // The record is reloaded on every read so values saved since are seen. recordData is
        // replaced as a side effect.
        recordData = null;
        System.gc();
        recordData = loadRecord();
        InputStream stream = new ByteArrayInputStream(recordData, offset, size);
        // Bytes come back unsigned and are shifted into place, so sizes below 4 never give a
        // negative value.
        value |= stream.read();
        for (int n = 1; n < size; n++) {
          value |= stream.read() << n * 8;
        }
        stream.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
    return value;
  }

  private byte[] readByteArray(int offset, int size) {
    byte[] bytes = new byte[size];
    ioPending = true;
    while (ioPending) {
      try {
        recordData = null;
        System.gc();
        recordData = loadRecord();
        InputStream stream = new ByteArrayInputStream(recordData, offset, size);
        for (int n = 0; n < size; n++) {
          bytes[n] = (byte) stream.read();
        }
        stream.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
    return bytes;
  }
}
