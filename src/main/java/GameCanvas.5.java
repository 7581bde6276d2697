import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    private void drawFrame(final Graphics graphics) {
        // A state whose high nibble is all ones (0xF0 to 0xFF) draws nothing at all, not even the
        // HUD.
        if ((this.gameState & 0xF0) == 0xF0) {
            return;
        }
        // Road rows start 15 pixels below the horizon. The same value also limits how tall the
        // background strip may be.
        int rowY = this.horizonY + 15;
        final int black = packColor(0, 0, 0);
        // The cooldown value doubles as the redraw level. Only 1 clears the screen, but any
        // nonzero value redraws the static HUD labels.
        int fullRedraw = this.cooldown;
        // Bar state 2 is a one-shot request: it forces a clearing redraw this frame, then leaves
        // cooldown at 2 for the following frames.
        if (this.barVisible == 2) {
            this.barVisible = 0;
            fullRedraw = 1;
            this.frameCounter = 0;
            this.cooldown = 2;
        }
        if (fullRedraw == 1) {
            clearScreen(graphics);
        }
        if (this.barVisible == 1) {
            graphics.setColor(packColor(0, 0, 0));
            // Shift binds looser than minus, so the x argument below is (bottomMargin - iconWidth)
            // / 2. The icon is centred horizontally and bottom-aligned in the top-left square.
            graphics.fillRect(0, 0, this.bottomMargin, this.bottomMargin);
            // On 208-wide screens the clip height is 6 pixels taller than the square.
            if (this.screenWidth == 208) {
                drawImageClipped(graphics, this.images[14 + this.iconIndex], this.bottomMargin - this.images[14 + this.iconIndex].getWidth() >> 1, this.bottomMargin - this.images[14 + this.iconIndex].getHeight(), 0, 0, this.bottomMargin, this.bottomMargin + 6);
            }
            else {
                drawImageClipped(graphics, this.images[14 + this.iconIndex], this.bottomMargin - this.images[14 + this.iconIndex].getWidth() >> 1, this.bottomMargin - this.images[14 + this.iconIndex].getHeight(), 0, 0, this.bottomMargin, this.bottomMargin);
            }
            graphics.setColor(packColor(255, 255, 255));
            graphics.fillRect(this.bottomMargin, 0, this.screenWidth - this.bottomMargin, this.bottomMargin);
        }
        else {
            if (this.mode2 < 2) {
                // Centres the glyph in the lower half of the top band. For example, bottomMargin
                // 40 and height 10 give (20 - 10) / 2 + 20 = 25.
                final int scoreY = ((this.bottomMargin >> 1) - this.atlas[0][0][3] >> 1) + (this.bottomMargin >> 1);
                if (fullRedraw != 0) {
                    drawImageClipped(graphics, this.images[1], 2, scoreY, this.atlas[0][0][0], this.atlas[0][0][1], this.atlas[0][0][2], this.atlas[0][0][3]);
                }
                // The full-redraw flag is folded into bit 16 of the previous value passed in. The
                // previous value is then updated for the next frame.
                drawTime(graphics, this.images[1], 2 + this.atlas[0][0][2] + 2, scoreY, this.lastScore, this.lastScoreX + (fullRedraw << 16));
                this.lastScoreX = this.lastScore;
            }
            // Mode 2 shows either nothing (hudMode 1), a seconds readout (hudMode 2), or the
            // second time row (any other hudMode).
            if (this.hudMode != 1 || this.mode2 != 2) {
                if (this.hudMode == 2 && this.mode2 == 2) {
                    final int seconds = this.bestTime / 1000;
                    // Seconds are written as two digits from bestTime in milliseconds, so 75000
                    // gives "75". Values of 100 or more seconds produce a longer first part.
                    final String string = new StringBuffer(String.valueOf(this.labels2[39])).append(seconds / 10).append(seconds % 10).append(this.labels2[40]).toString();
                    graphics.setColor(packColor(0, 0, 0));
                    graphics.fillRect(2, this.bottomMargin - this.lineHeight >> 1, this.font2.stringWidth(string), this.lineHeight);
                    drawCenteredText(graphics, string, 2, this.bottomMargin - this.lineHeight >> 1, packColor(255, 255, 255));
                }
                else {
                    // Centres the glyph in the upper half of the top band. For example, (20 - 10)
                    // / 2 = 5.
                    final int nextY = (this.bottomMargin >> 1) - this.atlas[0][1][3] >> 1;
                    if (fullRedraw != 0) {
                        drawImageClipped(graphics, this.images[1], 2, nextY, this.atlas[0][1][0], this.atlas[0][1][1], this.atlas[0][1][2], this.atlas[0][1][3]);
                    }
                    drawTime(graphics, this.images[1], 2 + this.atlas[0][1][2] + 2, nextY, this.nextScore, this.nextScoreX + (fullRedraw << 16));
                    this.nextScoreX = this.nextScore;
                }
            }
        }
        if (this.hudMode == 0 && this.mode2 == 2) {
            // pulse is a 16.16 scale factor, so at 0x10000 the gauge sits 20 pixels from the left
            // edge.
            final int gaugeX = 20 * this.pulse >> 16;
            final int gaugeY = this.screenHeight - this.bottomMargin;
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(gaugeX, gaugeY, this.atlas[1][31][2], this.atlas[1][31][3]);
            // The low nibble of statusBits picks the gauge frame column. Any high-nibble bit
            // together with a nonzero frame draws it mirrored.
            final int frameX = this.atlas[1][31][0] + (this.statusBits & 0xF) * this.atlas[1][31][2];
            if ((this.statusBits & 0xF0) != 0x0 && (this.statusBits & 0xF) != 0x0) {
                this.drawFlags = 2;
            }
            int gaugeWidth = this.atlas[1][31][2];
            int gaugeHeight = this.atlas[1][31][3];
            // Only 208x208 screens scale the gauge by pulse. Elsewhere it keeps its atlas size.
            if (this.screenWidth == 208 && this.screenHeight == 208) {
                gaugeWidth = gaugeWidth * this.pulse >> 16;
                gaugeHeight = gaugeHeight * this.pulse >> 16;
            }
            drawSprite(graphics, 2, gaugeX, gaugeY, gaugeWidth, gaugeHeight, frameX, this.atlas[1][31][1], this.atlas[1][31][2], this.atlas[1][31][3], this.drawFlags);
            // drawFlags is shared by every sprite call, so it is cleared right after use.
            this.drawFlags = 0;
            final int barY = gaugeY + gaugeHeight;
            final int barWidth = gaugeWidth;
            final int barHeight = this.bottomMargin - gaugeHeight - 1;
            graphics.setColor(packColor(255, 255, 255));
            graphics.drawRect(gaugeX, barY, barWidth, barHeight);
            // Percent to pixels in 16.16. For fuel2 50 and barWidth 42: (50 << 16) / 100 = 32768,
            // times 40, shifted right by 16, gives 20.
            final int fillWidth = (this.fuel2 << 16) / 100 * (barWidth - 2) >> 16;
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(gaugeX + 1, barY + 1, barWidth - 2, barHeight - 2);
            graphics.setColor(packColor(0, 255, 255));
            graphics.fillRect(gaugeX + 1, barY + 1, fillWidth, barHeight - 2);
            final String percentText = new StringBuffer(String.valueOf(this.fuel2)).append("%").toString();
            graphics.setColor(packColor(0, 0, 0));
            // The erase box is sized for "100%", so a shorter reading fully overwrites a longer
            // previous one.
            graphics.fillRect(gaugeX + barWidth + 3, this.screenHeight - (this.lineHeight + 2), this.font2.stringWidth("100%") + 4, this.lineHeight + 2);
            drawCenteredText(graphics, percentText, gaugeX + barWidth + 3, this.screenHeight - (this.lineHeight + 2), packColor(255, 255, 255));
        }
        else if (this.fuel >> 10 != (this.lastTargetPos >> 10) + fullRedraw) {
            final int labelY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][2][3] >> 1);
            if (fullRedraw != 0) {
                drawImageClipped(graphics, this.images[1], 2, labelY, this.atlas[0][2][0], this.atlas[0][2][1], this.atlas[0][2][2], this.atlas[0][2][3]);
            }
            if (this.fuel == -1) {
                final int iconY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[1][5][3] >> 1);
                graphics.setColor(packColor(0, 0, 0));
                graphics.fillRect(2 + this.atlas[0][2][2] + 2, iconY, this.atlas[1][5][2], this.atlas[1][5][3]);
                drawImageClipped(graphics, this.images[2], 2 + this.atlas[0][2][2] + 2, iconY, this.atlas[1][5][0], this.atlas[1][5][1], this.atlas[1][5][2], this.atlas[1][5][3]);
            }
            else {
                final int digitsY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][5][3] >> 1);
                drawNumber(graphics, this.images[1], 2 + this.atlas[0][2][2] + 2, digitsY, this.atlas[0][5][0], this.atlas[0][5][1], this.atlas[0][5][2], this.atlas[0][5][3], this.fuel >> 10, 2, black);
            }
            this.lastTargetPos = this.fuel;
        }
        int speedValue;
        // Shows speed[0] times 4 as a whole number (16.0 in 16.16 gives 64), using three digits.
        if ((speedValue = this.speed[0] << 2) >> 16 != this.lastBarValue + fullRedraw) {
            // Room for three digits with one pixel of spacing each. Digit width 7 gives 8 * 2 + 8
            // = 24.
            final int unitOffset = (this.atlas[0][5][2] + 1 << 1) + (this.atlas[0][5][2] + 1);
            final int speedX = this.screenWidth - (unitOffset + this.atlas[0][7][2]);
            final int speedY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][5][3] >> 1);
            drawNumber(graphics, this.images[1], speedX, speedY, this.atlas[0][5][0], this.atlas[0][5][1], this.atlas[0][5][2], this.atlas[0][5][3], speedValue >> 16, 3, black);
            if (fullRedraw != 0) {
                drawImageClipped(graphics, this.images[1], speedX + unitOffset, speedY + (this.atlas[0][5][3] - this.atlas[0][7][3]), this.atlas[0][7][0], this.atlas[0][7][1], this.atlas[0][7][2], this.atlas[0][7][3]);
            }
            this.lastBarValue = speedValue;
        }
        // track overview in the top right corner
        if (this.barVisible != 1) {
            final int boxWidth = this.bottomMargin << 1;
            final int boxHeight = this.bottomMargin;
            final int boxX = this.screenWidth - boxWidth;
            graphics.setClip(boxX, 0, boxWidth, boxHeight);
            graphics.setColor(packColor(102, 102, 102));
            graphics.fillRect(boxX, 0, boxWidth, boxHeight);
            // digitData holds unsigned (x, y) byte pairs per index. The map is shifted so that the
            // first car's point lands at the box centre.
            final int offsetX = this.digitData[this.digitIndex[0] << 1] & 0xFF;
            final int offsetY = this.digitData[(this.digitIndex[0] << 1) + 1] & 0xFF;
            drawImage(graphics, this.images[13], boxX + (boxWidth >> 1) - offsetX, 0 + (boxHeight >> 1) - offsetY);
            // The second marker is placed by the difference between the two cars' map points,
            // relative to the centred first car.
            if (this.activeCount == 2) {
                final int deltaX = (this.digitData[this.digitIndex[1] << 1] & 0xFF) - (this.digitData[this.digitIndex[0] << 1] & 0xFF);
                final int deltaY = (this.digitData[(this.digitIndex[1] << 1) + 1] & 0xFF) - (this.digitData[(this.digitIndex[0] << 1) + 1] & 0xFF);
                drawImageClipped(graphics, this.images[1], boxX + (boxWidth >> 1) - (this.atlas[0][17][2] >> 1) + deltaX, 0 + (boxHeight >> 1) - (this.atlas[0][17][3] >> 1) + deltaY, this.atlas[0][17][0], this.atlas[0][17][1], this.atlas[0][17][2], this.atlas[0][17][3]);
            }
            // The centre marker is drawn last so it stays on top of the map and the second marker.
            drawImageClipped(graphics, this.images[1], boxX + (boxWidth >> 1) - (this.atlas[0][16][2] >> 1), 0 + (boxHeight >> 1) - (this.atlas[0][16][3] >> 1), this.atlas[0][16][0], this.atlas[0][16][1], this.atlas[0][16][2], this.atlas[0][16][3]);
            graphics.setColor(packColor(255, 255, 255));
            graphics.drawRect(boxX, 0, boxWidth - 1, boxHeight - 1);
        }
        // Drawing from here on is restricted to the play area between the top and bottom bands of
        // height bottomMargin.
        graphics.setClip(0, this.bottomMargin, this.screenWidth, this.screenHeight - (this.bottomMargin << 1));
        clearScreen(graphics);
        // The background scrolls horizontally and wraps at mapEnd. For example, mapEnd 500, pos
        // 400 and width 176 draw columns 400 to 499 at x=0, then the image start at x=100, trimmed
        // by the clip.
        final int pos = this.roadPos >> 16;
        int width = this.mapEnd - pos;
        int height;
        // The strip height never reaches below the first road row.
        if ((height = this.mapWidth - (this.cameraY >> 16)) > rowY - this.bottomMargin) {
            height = rowY - this.bottomMargin;
        }
        if (width > this.screenWidth) {
            width = this.screenWidth;
        }
        if (width > 0 && height > 0) {
            drawImageClipped(graphics, this.images[4], 0, this.bottomMargin, pos, this.cameraY >> 16, width, height);
        }
        if (pos > 0 && height > 0 && this.screenWidth + pos >= this.mapEnd) {
            drawImageClipped(graphics, this.images[4], width, this.bottomMargin, 0, this.cameraY >> 16, pos, height);
        }
        drawItemQueue(graphics, 0);
        drawItemQueue(graphics, 6);
        int column = 0;
        // Each road row is 2 pixels high, stopping at the bottom band. Markings sit at 1/6, 1/2
        // and 5/6 of the row width, each 6/176 of it wide and at least 1 pixel; a 176-wide row
        // gets 6-pixel marks.
        for (int remaining = this.halfColumns - 1; remaining >= 0 && rowY < this.screenHeight - this.bottomMargin; --remaining) {
            graphics.setColor(51, 51, 51);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column], rowY, this.columnWidths[column], 2);
            graphics.setColor(179, 179, 179);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] / 6, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] * 5 / 6, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            graphics.setColor(182, 86, 46);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] / 2, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            rowY += 2;
            ++column;
        }
        // Four slots are scanned. An entry of -1 means empty, both in the slot table and in
        // enemyKinds.
        for (int slot = 0, remaining = 3; remaining >= 0; --remaining, ++slot) {
            byte index;
            if ((index = this.pedSlot[slot]) != -1 && this.enemyKinds[index] != -1 && this.pedVisible[index] != 0) {
                // Kinds 17 and up are signs, taken from atlas[12] at kind - 17. The width grows as
                // the left edge moves away from the screen centre, and the height keeps the atlas
                // aspect ratio (width 100 on a 50x30 frame gives 60).
                if (this.enemyKinds[index] >= 17) {
                    final byte kind = this.enemyKinds[index];
                    final int baseWidth = this.atlas[2][20][2] * this.enemies[index].third >> 16;
                    final int signWidth = (this.screenWidth >> 1) - (this.enemies[index].first - (baseWidth >> 1)) << 1;
                    final int signHeight = (signWidth << 16) / this.atlas[12][kind - 17][2] * this.atlas[12][kind - 17][3] >> 16;
                    final int signOffset = (signWidth << 16) / this.atlas[12][kind - 17][2] * (this.atlas[2][20][3] + (this.atlas[2][20][3] >> 3) + (this.atlas[2][20][3] >> 2)) >> 16;
                    // The alarm goes 1 to 2 once a sign is 250 wide and resets at 1000 or more.
                    // Only kinds other than 17 raise it from 0, and only while the sign is drawn
                    // (width under 350).
                    if (this.alarmState == 1 && signWidth >= 250) {
                        ++this.alarmState;
                    }
                    if (signWidth >= 1000) {
                        this.alarmState = 0;
                    }
                    if (baseWidth > 0 && signOffset > 0 && signWidth > 0 && signWidth < 350 && signHeight > 0) {
                        if (this.alarmState == 0 && kind != 17) {
                            this.alarmState = 1;
                        }
                        drawSprite(graphics, 11, this.enemies[index].first - (baseWidth >> 1), this.enemies[index].second - signOffset + 30 - (signOffset >> 2), signWidth, signHeight, this.atlas[12][kind - 17][0], this.atlas[12][kind - 17][1], this.atlas[12][kind - 17][2], this.atlas[12][kind - 17][3], 0);
                    }
                }
                else if (this.enemyKinds[index] >= 8 && this.enemyKinds[index] <= 11) {
                    final int spriteWidth = 64 * this.enemies[index].third >> 16;
                    final int spriteHeight = 32 * this.enemies[index].third >> 16;
                    if (spriteWidth > 0 && spriteHeight > 0) {
                        drawSprite(graphics, 16, this.enemies[index].first - (spriteWidth >> 1), this.enemies[index].second - (spriteHeight >> 1) - 10 + 15, spriteWidth, spriteHeight, 0, this.enemyKinds[index] - 8 << 5, 64, 32, 0);
                    }
                }
                else {
                    final int spriteWidth = this.atlas[2][this.enemyKinds[index]][2] * this.enemies[index].third >> 16;
                    final int spriteHeight = this.atlas[2][this.enemyKinds[index]][3] * this.enemies[index].third >> 16;
                    if (spriteWidth > 0 && spriteHeight > 0) {
                        int facing = 0;
                        if (this.enemies[index].first - this.columnDrift[0] > this.screenWidth >> 1) {
                            facing = 1;
                        }
                        int frame;
                        // Kinds 13 and up have a single frame. Lower kinds add 4 to pick the
                        // variant facing right of centre.
                        if (this.enemyKinds[index] >= 13) {
                            frame = this.enemyKinds[index];
                        }
                        else {
                            frame = this.enemyKinds[index] + (facing << 2);
                        }
                        drawSprite(graphics, 3, this.enemies[index].first - (spriteWidth >> 1), this.enemies[index].second - (spriteHeight >> 1) - 10 + 15, spriteWidth, spriteHeight, this.atlas[2][frame][0], this.atlas[2][frame][1], this.atlas[2][frame][2], this.atlas[2][frame][3], 0);
                    }
                }
            }
        }
        graphics.setColor(packColor(142, 142, 142));
        // Twelve posts, each 4x23 at unit scale, skipped when the scaled size is empty or larger
        // than the screen.
        for (int post = 0, remaining = 11; remaining >= 0; --remaining, ++post) {
            final int postWidth = 4 * this.bubbles[post].third >> 16;
            final int postHeight = 23 * this.bubbles[post].third >> 16;
            if (postWidth > 0 && postWidth <= this.screenWidth && postHeight > 0 && postHeight <= this.screenHeight) {
                graphics.fillRect(this.bubbles[post].first, this.bubbles[post].second - (postHeight >> 1) + 15, postWidth, postHeight);
            }
        }
        graphics.setColor(packColor(192, 192, 192));
        int lineStart = 0;
        // Three groups of 12 points, each drawn as two 6-point polylines, so gridXs and gridYs
        // need at least 36 entries.
        for (int remaining = 2; remaining >= 0; --remaining) {
            for (int point = lineStart; point < lineStart + 6 - 1; ++point) {
                graphics.drawLine(this.gridXs[point], this.gridYs[point], this.gridXs[point + 1], this.gridYs[point + 1]);
            }
            for (int point = lineStart + 6; point < lineStart + 6 + 6 - 1; ++point) {
                graphics.drawLine(this.gridXs[point], this.gridYs[point], this.gridXs[point + 1], this.gridYs[point + 1]);
            }
            lineStart += 12;
        }
        final int steer = absoluteValue(this.cameraX);
        // Each pass takes the low bit of playerRank as the car index, then shifts it, so the bit
        // order sets the draw order. Index 0 is the only car that updates statusBits.
        int ranks = this.playerRank;
        int carsLeft = this.activeCount - 1;
        while (carsLeft >= 0) {
            // Cars whose depth scale is below 28000 (about 0.43 in 16.16) are not drawn.
            if (this.playerCarViews[ranks & 0x1].third >= 28000) {
                if ((ranks & 0x1) == 0x0) {
                    this.statusBits = 0;
                }
                int frame = 0;
                int locked = 0;
                byte flip = 0;
                int shift = 0;
                if ((ranks & 0x1) != 0x0) {
                    // Car 1's frame is energy / 2, clamped to 0..6.
                    if ((frame = this.energy >> 1) < 0) {
                        frame = 0;
                    }
                    if (frame > 6) {
                        frame = 6;
                    }
                    // Half the width difference from frame 0 keeps a wider frame centred on the
                    // same point.
                    shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                }
                if (this.aiMode[ranks & 0x1] == 2) {
                    frame = this.moveData[this.spawnIndex[ranks & 0x1] >> 16] & 0xF;
                    flip = (byte) (this.moveData[this.spawnIndex[ranks & 0x1] >> 16] >> 4);
                    locked = 1;
                    if ((ranks & 0x1) == 0x0) {
                        this.statusBits = 2;
                    }
                }
                else if ((ranks & 0x1) == 0x0) {
                    if (this.hazardState != 0) {
                        if ((frame = this.gearLimit) < 0) {
                            frame = 0;
                        }
                        if (frame > 6) {
                            frame = 6;
                        }
                        shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                        if ((ranks & 0x1) == 0x0) {
                            this.statusBits = 1;
                        }
                    }
                    else {
                        frame = steer - (this.playerCarViews[ranks & 0x1].second - 130 << 15) >> 21;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    if (this.aiState != 0) {
                        frame += this.aiCounter + 1;
                        this.bonusPosition = frame;
                        if (frame > 6) {
                            frame = 6;
                        }
                        flip = this.bonusKind;
                        locked = 1;
                        if ((ranks & 0x1) == 0x0) {
                            this.statusBits = 1;
                        }
                        shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                    }
                }
                int mirrored = 0;
                final short sourceX = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][0];
                // Precedence makes this (steering left and frame nonzero and aiMode 0 and not
                // locked) or an explicit flip.
                if (this.cameraX >> 16 < 0 && frame != 0 && this.aiMode[ranks & 0x1] == 0 && locked == 0 || flip != 0) {
                    this.drawFlags = 2;
                    mirrored = 1;
                    if (this.hardMode != 0 && frame != 0) {
                        shift -= 12;
                    }
                }
                else {
                    if ((ranks & 0x1) == 0x0) {
                        this.statusBits |= 0x10;
                    }
                    shift = -shift;
                    if (this.hardMode != 0 && frame != 0) {
                        shift += 12;
                    }
                }
                // 48000 and 45000 are 16.16 factors of about 0.73 and 0.69. A 64-wide frame
                // becomes 46 before depth scaling.
                final int carWidth = (this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] * 48000 >> 16) * this.playerCarViews[ranks & 0x1].third >> 16;
                final int carHeight = (this.atlas[3 + this.carTypes[ranks & 0x1]][frame][3] * 45000 >> 16) * this.playerCarViews[ranks & 0x1].third >> 16;
                if (carWidth > 0 && carHeight > 0) {
                    drawSprite(graphics, 5 + (ranks & 0x1), this.playerCarViews[ranks & 0x1].first - (carWidth >> 1) + shift, this.playerCarViews[ranks & 0x1].second - carHeight + 15 + 5 + this.hitTimers[ranks & 0x1], carWidth, carHeight, sourceX, this.atlas[3 + this.carTypes[ranks & 0x1]][frame][1], this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2], this.atlas[3 + this.carTypes[ranks & 0x1]][frame][3], this.drawFlags);
                    // The hit offset lasts one frame only.
                    this.hitTimers[ranks & 0x1] = 0;
                    if ((this.autoFire != 0 && (ranks & 0x1) == 0x0 || this.crashCount[ranks & 0x1] != 0) && this.aiMode[ranks & 0x1] == 0) {
                        final int[][][] frameOffsets = {
                            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, -10, 0 }, { 0, 0, -10, 0 }, { 0, 0, -20, 0 }, { 0, 0, -20, 0 }, { 0, 0, -20, 0 } },
                            { { 0, 0, 0, 0 }, { 10, 0, 10, 0 }, { 40, 0, 25, 0 }, { 45, 0, 35, 0 }, { 70, 0, 50, 0 }, { 70, 0, 50, 0 }, { 70, 0, 50, 0 } } };
                        this.images[12].getWidth();
                    }
                    this.drawFlags = 0;
                    if (this.attackFlags[ranks & 0x1] != 0 && this.busy == 0) {
                        final int hitWidth = this.atlas[1][30][2] * this.playerCarViews[ranks & 0x1].third >> 16;
                        final int hitHeight = this.atlas[1][30][3] * this.playerCarViews[ranks & 0x1].third >> 16;
                        // hitPoints[frame] holds (x, y) pairs. Depth tiers of third * 10 >> 16
                        // shrink the offsets: above 8 keep them, above 6 take 4/5, above 4 take
                        // 3/5 minus 6 in x, otherwise 2/5 minus 12 in x and plus 4 in y.
                        for (int points = this.hitPoints[frame].length >> 1, point = 0; point < points; ++point) {
                            final int markWidth = hitWidth * this.attackScales[ranks & 0x1] >> 16;
                            final int markHeight = hitHeight * this.attackScales[ranks & 0x1] >> 16;
                            final int depth;
                            int offsetX;
                            final int offsetY;
                            if ((depth = this.playerCarViews[ranks & 0x1].third * 10 >> 16) > 8) {
                                offsetX = this.hitPoints[frame][point << 1];
                                offsetY = this.hitPoints[frame][(point << 1) + 1];
                            }
                            else if (depth > 6) {
                                offsetX = (this.hitPoints[frame][point << 1] << 2) / 5;
                                offsetY = (this.hitPoints[frame][(point << 1) + 1] << 2) / 5;
                            }
                            else if (depth > 4) {
                                offsetX = this.hitPoints[frame][point << 1] * 3 / 5 - 6;
                                offsetY = this.hitPoints[frame][(point << 1) + 1] * 3 / 5;
                            }
                            else {
                                offsetX = (this.hitPoints[frame][point << 1] << 1) / 5 - 12;
                                offsetY = (this.hitPoints[frame][(point << 1) + 1] << 1) / 5 + 4;
                            }
                            if (this.aiMode[ranks & 0x1] == 2) {
                                shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                            }
                            // Mirroring negates both the point and the shift, so marks follow a
                            // flipped car.
                            if (mirrored != 0) {
                                offsetX = -offsetX;
                                shift = -shift;
                            }
                            if (this.aiMode[ranks & 0x1] == 2) {
                                offsetX += shift;
                            }
                            if (markWidth > 0 && markHeight > 0) {
                                drawSprite(graphics, 2, this.playerCarViews[ranks & 0x1].first - (markWidth >> 1) + offsetX, this.playerCarViews[ranks & 0x1].second - markHeight + 15 + 5 + offsetY, markWidth, markHeight, this.atlas[1][30][0], this.atlas[1][30][1], this.atlas[1][30][2], this.atlas[1][30][3], 0);
                            }
                        }
                    }
                }
            }
            --carsLeft;
            ranks >>= 1;
        }
        if (this.dashMode != 0) {
            graphics.setColor(packColor(193, 176, 233));
            for (int stream = 0; stream < this.streams.length; ++stream) {
                // third marks a streak as live (1) or free (0). A free streak respawns
                // horizontally around the centre, within screenWidth minus the integer speed.
                if (this.streams[stream].third == 0) {
                    this.streams[stream].third = 1;
                    final int spread = this.screenWidth - (this.speed[0] >> 16);
                    this.streams[stream].first = (this.screenWidth >> 1) + (spread >> 1) - this.randomInt(spread);
                    this.streams[stream].second = this.randomInt(this.screenHeight >> 2) - (50 * this.pulse >> 16);
                }
                else {
                    final int drift = ((this.streams[stream].first - (this.screenWidth >> 1) >> 1) + (-this.cameraX >> 17)) * (this.speed[0] / 40) >> 16;
                    // With autoMode set, streaks are drawn but do not move.
                    if (this.autoMode == 0) {
                        this.streams[stream].second += (50 + (this.speed[0] >> 17)) * this.pulse >> 16;
                        this.streams[stream].first += drift;
                    }
                    graphics.drawLine(this.streams[stream].first, this.streams[stream].second, this.streams[stream].first + drift, this.streams[stream].second + ((64 - (this.speed[0] >> 17)) * this.pulse >> 16));
                    // A streak is freed once it passes the bottom edge, and it respawns on the
                    // next dashMode frame.
                    if (this.streams[stream].second > this.screenHeight) {
                        this.streams[stream].third = 0;
                    }
                }
            }
        }
        if (this.blinkMode != 0 && this.busy == 0) {
            // Bit 0x10 puts the arrows on the right side. The low nibble is the highest arrow
            // index, and at most blinkStage arrows are drawn.
            if ((this.blinkMode & 0x10) == 0x0) {
                int arrow = this.blinkMode & 0xF;
                int drawn = 0;
                for (; arrow >= 0 && drawn < this.blinkStage; --arrow, ++drawn) {
                    drawImageClipped(graphics, this.images[1], 2 + arrow * this.atlas[0][21][2], this.screenHeight - this.atlas[0][21][3] >> 1, this.atlas[0][21][0], this.atlas[0][21][1], this.atlas[0][21][2], this.atlas[0][21][3]);
                }
            }
            else {
                int arrow = this.blinkMode & 0xF;
                int drawn = 0;
                for (; arrow >= 0 && drawn < this.blinkStage; --arrow, ++drawn) {
                    drawImageClipped(graphics, this.images[1], this.screenWidth - this.atlas[0][22][2] - 2 - arrow * this.atlas[0][22][2], this.screenHeight - this.atlas[0][22][3] >> 1, this.atlas[0][22][0], this.atlas[0][22][1], this.atlas[0][22][2], this.atlas[0][22][3]);
                }
            }
        }
        drawSlots(graphics);
        // Overlays below may use the whole screen, including both bands.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.gameState == 2 || this.gameState == 6) {
            int menuTop;
            if (this.gameState == 2) {
                // Centres the title image plus the menu box as one block. gameVars[13] slides the
                // image, and the menu appears only once that offset is 0.
                menuTop = this.screenHeight - (this.atlas[1][22][3] + (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) + 8) >> 1;
                drawImageClipped(graphics, this.images[2], this.gameVars[13] + (this.screenWidth - this.atlas[1][22][2] >> 1), menuTop, this.atlas[1][22][0], this.atlas[1][22][1], this.atlas[1][22][2], this.atlas[1][22][3]);
            }
            else {
                menuTop = this.screenHeight - (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) >> 1;
            }
            if (this.gameVars[13] == 0) {
                final int menuX = this.screenWidth - (this.charWidth2 * 6 + 14) >> 1;
                final int menuY = menuTop + this.atlas[1][22][3] + 8;
                drawGradientBox(graphics, menuX, menuY, this.charWidth2 * 6 + 14, this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5, 30, 30, 200);
                drawCenteredText(graphics, this.labels2[2], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[2]) >> 1), menuY + 4, packColor(255, 255, 0));
                for (int option = 0; option < 2; ++option) {
                    final int optionX = menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[option]) >> 1);
                    final int optionY = menuY + 4 + this.lineHeight + 10 + option * (this.lineHeight + 5) - 4 + 1;
                    drawCenteredText(graphics, this.labels2[option], optionX, optionY, packColor(255, 255, 255));
                }
                graphics.setColor(packColor(255, 255, 0));
                // The selection frame sits on row gameVars[14], with rows lineHeight + 5 apart.
                graphics.drawRect(this.screenWidth - (this.charWidth2 * 6 + 4) >> 1, menuTop + this.atlas[1][22][3] + 8 + 4 + this.lineHeight + 10 + this.gameVars[14] * (this.lineHeight + 5), this.charWidth2 * 6 + 4, this.lineHeight + 2);
            }
        }
        switch (this.gameVars[12]) {
            case 1: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][1 + this.gameVars[11]][2] >> 1, this.screenHeight - this.atlas[1][1 + this.gameVars[11]][3] >> 1, this.atlas[1][1 + this.gameVars[11]][0], this.atlas[1][1 + this.gameVars[11]][1], this.atlas[1][1 + this.gameVars[11]][2], this.atlas[1][1 + this.gameVars[11]][3]);
                break;
            }
            case 2: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][17][2] >> 1, this.screenHeight - this.atlas[1][17][3] >> 1, this.atlas[1][17][0], this.atlas[1][17][1], this.atlas[1][17][2], this.atlas[1][17][3]);
                break;
            }
            case 3:
            case 4:
            case 5: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][11 + this.gameVars[12]][2] >> 1, this.screenHeight - this.atlas[1][11 + this.gameVars[12]][3] >> 1, this.atlas[1][11 + this.gameVars[12]][0], this.atlas[1][11 + this.gameVars[12]][1], this.atlas[1][11 + this.gameVars[12]][2], this.atlas[1][11 + this.gameVars[12]][3]);
                break;
            }
            default:
                break;
        }
        if (this.gameState == 4) {
            drawBuffer(graphics);
            if (this.banner != null && this.gameVars[40] != -1) {
                // The post-increment resets the counter after the value 5, so the highlight
                // toggles every 6 frames.
                if (this.gameVars[42]++ > 4) {
                    this.gameVars[42] = 0;
                    this.gameVars[41] ^= 0x1;
                }
                if (this.gameVars[41] == 0) {
                    graphics.setColor(packColor(255, 255, 0));
                    graphics.drawRect(this.screenWidth - (this.banner.getWidth() - 8) >> 1, (this.screenHeight - this.banner.getHeight() >> 1) + 3 + this.lineHeight + 6 + this.atlas[1][6][3] + 2 + (5 + this.atlas[0][10][3]) * this.gameVars[40], this.banner.getWidth() - 8, this.atlas[0][10][3]);
                }
            }
        }
        else if (this.gameState == 15) {
            // gameVars[42] picks the title frame and gameVars[40] slides it. gameVars[43] slides
            // the lower row, and gameVars[41] picks the value frame from 23 up.
            final short titleWidth = this.atlas[1][10 + this.gameVars[42]][2];
            final short titleHeight = this.atlas[1][10 + this.gameVars[42]][3];
            final int titleX = this.screenWidth - titleWidth >> 1;
            final int titleY = (this.screenHeight - titleHeight >> 1) - titleHeight;
            drawSprite(graphics, 2, titleX + this.gameVars[40], titleY, titleWidth, titleHeight, this.atlas[1][10 + this.gameVars[42]][0], this.atlas[1][10 + this.gameVars[42]][1], this.atlas[1][10 + this.gameVars[42]][2], this.atlas[1][10 + this.gameVars[42]][3], 0);
            final short labelWidth = this.atlas[1][13][2];
            final short labelHeight = this.atlas[1][13][3];
            final short valueWidth = this.atlas[1][23][2];
            final short valueHeight = this.atlas[1][23][3];
            final int lowerX = this.screenWidth - (labelWidth + valueWidth + 5) >> 1;
            final int lowerY = (this.screenHeight - labelHeight >> 1) + labelHeight;
            drawSprite(graphics, 2, lowerX + this.gameVars[43], lowerY, labelWidth, labelHeight, this.atlas[1][9][0], this.atlas[1][9][1], this.atlas[1][9][2], this.atlas[1][9][3], 0);
            drawSprite(graphics, 2, lowerX + labelWidth + 5 + this.gameVars[43], lowerY + (labelHeight - valueHeight >> 1), valueWidth, valueHeight, this.atlas[1][23 + this.gameVars[41]][0], this.atlas[1][23 + this.gameVars[41]][1], this.atlas[1][23 + this.gameVars[41]][2], this.atlas[1][23 + this.gameVars[41]][3], 0);
            if (this.gameVars[46] != 0) {
                final int menuY = this.screenHeight - (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) >> 1;
                final int menuX = this.screenWidth - (this.charWidth2 * 6 + 14) >> 1;
                drawGradientBox(graphics, menuX, menuY, this.charWidth2 * 6 + 14, this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5, 30, 30, 200);
                drawCenteredText(graphics, this.labels2[20], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[20]) >> 1), menuY + 4, packColor(255, 255, 0));
                for (int option = 0; option < 2; ++option) {
                    drawCenteredText(graphics, this.labels2[option], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[option]) >> 1), menuY + 4 + this.lineHeight + 10 + option * (this.lineHeight + 5) - 4, packColor(255, 255, 255));
                }
                graphics.setColor(packColor(255, 255, 0));
                // The selection frame sits on row gameVars[45].
                graphics.drawRect(this.screenWidth - (this.charWidth2 * 6 + 4) >> 1, menuY + 4 + this.lineHeight + 10 + this.gameVars[45] * (this.lineHeight + 5), this.charWidth2 * 6 + 4, this.lineHeight + 2);
            }
        }
    }

    private Random random;
    private boolean running;
    private boolean finished;
    private int screenWidth;
    private int screenHeight;
    private int charWidth2;
    private int lineHeight;
    private int gameState;
    private int pulse;
    private int tickCounter;
    private int frameCounter;
    private int[] gameVars;
    private byte barVisible;
    private byte autoMode;
    private Image[] images;
    private String[] labels2;
    private Font font2;
    private byte hardMode;
    private int drawFlags = 0;
    private short[][][] atlas = null;
    private byte mode2;
    private int bottomMargin = 40;
    private byte[] carTypes;
    private Triple[] bubbles;
    private Triple[] enemies;
    private Triple[] playerCarViews;
    private int[] gridXs;
    private int[] gridYs;
    private int cooldown;
    private int horizonY;
    private int halfColumns;
    private int[] columnWidths;
    private int[] columnX;
    private int[] columnDrift;
    private int cameraX;
    private int roadPos;
    private int mapWidth;
    private int mapEnd;
    private byte[] enemyKinds;
    private byte[] pedSlot;
    private byte[] pedVisible;
    private byte blinkMode;
    private byte busy;
    private Image banner;
    private byte[] hitTimers;
    private byte[] crashCount;
    private byte aiState;
    private byte aiCounter;
    private byte bonusKind;
    private byte blinkStage;
    private byte hazardState;
    private int gearLimit;
    private int dashMode;
    private byte[] attackFlags;
    private int[] attackScales;
    private byte[][] hitPoints;
    private int bestTime;
    private byte autoFire;
    private byte playerRank;
    private byte activeCount;
    private int iconIndex;
    private int energy;
    private int[] spawnIndex;
    private byte[] aiMode;
    private byte[] moveData;
    private int[] speed;
    private int lastBarValue;
    private int fuel;
    private int lastTargetPos;
    private int lastScore;
    private int lastScoreX;
    private int nextScore;
    private int nextScoreX;
    private byte fuel2;
    private byte statusBits;
    private byte[] digitData;
    private int[] digitIndex;
    private byte alarmState;
    private int cameraY;
    private int bonusPosition;
    private Triple[] streams;
    private byte hudMode;
}
