import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    private Random random;
    private boolean running;
    private boolean finished;
    private long clock;
    private long frameStamp;
    private int screenWidth;
    private int screenHeight;
    private int cursorX;
    private int charWidth2;
    private int lineHeight;
    private int baseline;
    private int fadeStep;
    private int fontSize;
    private int[] gameVars;
    private byte barVisible;
    private byte vibrating;
    private Image[] images;
    private String[][] labels3;
    private int perspective;
    private short[][][] atlas = null;
    private byte[] dataBuffer = null;
    private byte mode2;
    private int bottomMargin = 40;
    private byte[] animStage = new byte[6];
    private byte[] carTypes;
    private Vector3[] leftCars;
    private Vector3[] obstacles;
    private Vector3[] enemies;
    private Vector3[] pieces;
    private Triple[] bubbles;
    private Triple[] items;
    private Triple[] enemyViews;
    private Triple[] racerViews;
    private int[] gridXs;
    private int[] gridYs;
    private int nearCount;
    private int cursorIndex;
    private int cooldown;
    private int horizonY;
    private int halfColumns;
    private int[] columnScale;
    private int[] columnSpeed;
    private int[] columnDrift;
    private int cameraX;
    private int roadPos;
    private int mapEnd;
    private byte[] enemyKinds;
    private byte[] pedSlot;
    private byte[] pedVisible;
    private byte[] carBlinkTimers;
    private long[] racerPos;
    private byte bonusMode;
    private int bonusIndex;
    private byte flag;
    private long[] deadlines;
    private byte[] fuelRefills;
    private byte flashState;
    private byte busy;
    private byte kind;
    private int playerColumn;
    private int hitCount;
    private int comboCount;
    private int lastHit;
    private byte[] hitTimers;
    private long[] cooldownTimes;
    private byte[] crashCount;
    private byte aiState;
    private byte aiCounter;
    private byte hazardState;
    private int carX;
    private int carY;
    private int drift;
    private int crashStage;
    private long lastCrashTime;
    private byte[] surfaceTypes;
    private byte[] attackFlags;
    private byte[] accel;
    private int cooldown2;
    private int baseLane;
    private int finishTime;
    private int bonusActive;
    private int roadAccum;
    private byte playerRank;
    private byte leftAnim;
    private byte leftBlink;
    private byte activeCount;
    private int[] racerShift;
    private int iconIndex;
    private byte flagMode;
    private int energy;
    private int hintSlotA;
    private int hintSlotB;
    private int hintSlotC;
    private int hintSlotD;
    private int collisionSide;
    private int gapToLead;
    private long[] lastHitTime;
    private int[] impulse2;
    private int[] velocity;
    private int[] accelStep;
    private int[] stunCount;
    private int[] spawnIndex;
    private byte[] aiMode;
    private byte[] crashStreak;
    private byte[] moveData;
    private int[] speed;
    private int fuel;
    private int raceTime;
    private int iconWidth;
    private int iconHeight;
    private byte fuel2;
    private int trackLength;
    private int[] checkpoints;
    private int checkpointCount;
    private byte alarmState;
    private int bonusPosition;
    private byte frozen;

    private void drawLabel(int icon, int textIndex) {
        // A label is dropped while one is already showing, in mode2 2, or while busy. Setting
        // barVisible blocks further labels until it is cleared.
        if (barVisible != 0 || mode2 == 2 || busy != 0) return;
        iconIndex = icon;
        iconWidth = images[iconIndex + 8].getWidth();
        iconHeight = images[iconIndex + 8].getHeight();
        // The icon is treated as a square of its smaller side.
        if (iconWidth < iconHeight) {
            iconHeight = iconWidth;
        } else {
            iconWidth = iconHeight;
        }
        int fontScale = 2;
        int yShift = 0;
        // On 128x128 screens the text is drawn at font scale 1 and moved down half a line. On
        // 128x160 screens it is moved down 3.
        if (screenHeight == 128 && screenWidth == 128) {
            fontScale = 1;
            yShift = lineHeight >> 1;
        }
        if (screenHeight == 160 && screenWidth == 128) {
            yShift = 3;
        }
        // Subtraction binds before the shift, so two lines plus 6 are centred in the bar. For
        // example, bar 40 with line 12 gives (40-30)>>1, which is 5. The width is given in
        // characters.
        startText(labels3[iconIndex][textIndex],
                bottomMargin,
                (bottomMargin - ((lineHeight << 1) + 6) >> 1) + yShift,
                (screenWidth - bottomMargin - 6) / charWidth2,
                fontScale, 0, 0, 0);
        fontSize = packColor(0, 0, 0);
        barVisible = 1;
    }

  
    private void updateRacers() {
        // ── 1. Physics / speed ────────────────────────────────────────────────
        collisionSide = 0;
        int maxSpeed = 0;
        for (int carIndex = 0; carIndex < activeCount; carIndex++) {
            int delta = 0;

            if (carIndex != 0) {
                // the rival's speed follows the player's according to its surface type
                int speedState = surfaceTypes[carTypes[carIndex]];
                // Each rival surface type ties speed[1] to the player's speed[0], both with 14
                // fractional bits. The faster the player goes, the smaller the lead the rival may
                // take. For example, with the player at 130 in case 0, the rival is capped at
                // speed[0]+(4<<14).
                switch (speedState) {
                    case 0:
                    	if(gameVars[20] == 0)
                    	{
                    		// With gameVars[20] at 0, the rival gains a fixed 42000 per frame with
                    		// no cap, which is about 2.56 speed units.
                    		speed[1] += 42000;
                    		
                    	}
                    	else
                    	{
	                    	    // This branch applies only when the rival is within 30 track units
	                    	    // of the player and the road bend is under 10. Here it may pull
	                    	    // ahead up to a fixed top speed.
	                    	    if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<30 && absoluteValue(cameraX>>16)<10) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[0]>>14) < 115) {
                    	            if ((speed[1]>>14) > 120) {
                    	                speed[1] = 120 << 14;
                    	            }
                    	        } else {
                    	            if ((speed[1] >>14) > (speed[0]>>14)+20) {
                    	                speed[1] = speed[0] + (20<<14);
                    	            }
                    	        }
                    	    } else if ((speed[0]>>14) > 138) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+2) {
                    	            speed[1] = speed[0] + (2<<14);
                    	        }
                    	    } else if ((speed[0]>>14) > 125) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+4) {
                    	            speed[1] = speed[0] + (4<<14);
                    	        }
                    	    } else if ((speed[0]>>14) > 115) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+15) {
                    	            speed[1] = speed[0] + (15<<14);
                    	        }
                    	    } else {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > 120) {
                    	            speed[1] = 120 << 14;
                    	        }
                    	    }
                    	}
                        break;

                    case 1:
                    	if(gameVars[20] == 0)
                    	{
                    		if ((speed[0]>>14) < 20) {
                                speed[1] += 38000;
                                
                            } else if ((speed[0]>>14) < 5) {
                                speed[1] = 40;
                            } else {
                                // Once the player reaches 20, the rival copies the player's speed
                                // exactly.
                                speed[1] = speed[0];
                            }
                    	}
                    	else
                    	{
	                    	        if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<10 && absoluteValue(cameraX>>16)<10) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[0]>>14) < 133) {
	                    	                if ((speed[1]>>14) > 133) {
	                    	                    speed[1] = 133 << 14;
	                    	                }
	                    	            } else {
	                    	                if ((speed[1]>>14) > (speed[0]>>14)+14) {
	                    	                    speed[1] = speed[0] + (14<<14);
	                    	                }
	                    	            }
	                    	        } else if ((speed[0]>>14) > 160) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)) {
	                    	                speed[1] = speed[0];
	                    	            }
	                    	        } else if ((speed[0]>>14) > 145) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+1) {
	                    	                speed[1] = speed[0] + (1<<14);
	                    	            }
	                    	        } else if ((speed[0]>>14) > 133) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+15) {
	                    	                speed[1] = speed[0] + (15<<14);
	                    	            }
	                    	        } else {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > 120) {
	                    	                speed[1] = 120 << 14;
	                    	            }
	                    	        }

                    	}
                        break;

                    case 2:
                    	if(gameVars[20] == 0)
                    	{
                    		
	                            if ((speed[0]>>14) < 20) {
	                                speed[1] += 33000;
	                                
	                            } else if ((speed[0]>>14) < 5) {
	                                speed[1] = 40;
	                            } else {
	                                speed[1] = speed[0];
	                            }
    	
                    	}
                    	else
                    	{
	                    	    // This case allows the near-player boost only after the rival has
	                    	    // covered half the track.
	                    	    if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<30 && absoluteValue(cameraX>>16)<10 && (trackLength >>1) < (racerPos[carIndex] >> 20)) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[0]>>14) < 130) {
	                    	            if ((speed[1]>>14) > 130) {
	                    	                speed[1] = 130 << 14;
	                    	            }
	                    	        } else {
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+10) {
	                    	                speed[1] = speed[0] + (10<<14);
	                    	            }
	                    	        }
	                    	    } else if ((speed[0]>>14) > 163) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+1) {
	                    	            speed[1] = speed[0] + (1<<14);
	                    	        }
	                    	    } else if ((speed[0]>>14) > 145) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+2) {
	                    	            speed[1] = speed[0] + (2<<14);
	                    	        }
	                    	    } else if ((speed[0]>>14) > 130) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+15) {
	                    	            speed[1] = speed[0] + (15<<14);
	                    	        }
	                    	    } else {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > 120) {
	                    	            speed[1] = 120 << 14;
	                    	        }
	                    	    }
                    	}
                        break;

                    case 3:
                    	if(gameVars[20] == 0)
                    	{
                    		
	                            if ((speed[0]>>14) < 20) {
	                                speed[1] += 33000;
	                                
	                            } else if ((speed[0]>>14) < 5) {
	                                speed[1] = 40;
	                            } else {
	                                speed[1] = speed[0];
	                            }
    	
                    	}
                    	else
                    	{
	                        	// In mode2 2, every threshold drops by 20 and every margin by 5,
	                        	// so at the top band the rival is held 5 below the player.
	                        	int mReg = 0;
	                            int bReg = 0;
	                        	if(mode2 == 2)
	                        	{
	                        		mReg = 20;
	                        		bReg = -5;
	                        	}
	                            if ((speed[0]>>14) > 138-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+0)) {
	                                    speed[1] = speed[0] + ((bReg+0)<<14);
	                                }
	                            } else if ((speed[0]>>14) > 125-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+1)) {
	                                    speed[1] = speed[0] + ((bReg+1)<<14);
	                                }
	                            } else if ((speed[0]>>14) > 115-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+15)) {
	                                    speed[1] = speed[0] + ((bReg+15)<<14);
	                                }
	                            } else {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > 120) {
	                                    speed[1] = 120 << 14;
	                                }
	                            }
                    	}
                        break;
                }
                

                
                
                energy = 0;
                boolean carAligned = false;
                // This applies when the rival is just behind (within 3 units) on a near-straight
                // road and the player is not spinning. It shifts the rival toward positive x when
                // the player is on the negative side, and the reverse otherwise, clamped to
                // baseLane.
                if (absoluteValue(cameraX>>16) < 15
                        && absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) < 3
                        && racerPos[1]-racerPos[0] < 0
                        && aiMode[0] == 0) {
                    if (pieces[0].x < 0) {
                        if (absoluteValue((pieces[0].x-pieces[1].x)>>16) > 50) {
                            pieces[1].x += 120000;
                        }
                        if ((pieces[1].x>>16) > baseLane) {
                            pieces[1].x = baseLane << 16;
                        }
                        carAligned = true;
                    } else {
                        if (absoluteValue((pieces[0].x-pieces[1].x)>>16) > 50) {
                            pieces[1].x -= 120000;
                        }
                        if ((pieces[1].x>>16) < -baseLane) {
                            pieces[1].x = -baseLane << 16;
                        }
                        carAligned = true;
                    }
                }
                // On a bend, an unaligned rival drifts about 1.5 units per frame toward the sign
                // of the bend. 2949120 is 45<<16, so the drift stops at ±45.
                if (absoluteValue(cameraX>>16) > 10 && !carAligned) {
                    if (cameraX < 0) {
                        pieces[1].x -= 98000;
                        if ((pieces[1].x>>16) < -45) {
                            pieces[1].x = -2949120;
                        }
                    } else {
                        pieces[1].x += 98000;
                        if ((pieces[1].x >> 16) > 45) {
                            pieces[1].x = 2949120;
                        }
                    }
                }
                delta = speed[1];
                if (gameVars[20] != 0) {
                    if (absoluteValue(cameraX>>16) > 27) {
                        int absCamera;
                        energy = ((absCamera = absoluteValue(cameraX))-(racerViews[1].y-130<<15)>>21) + 1
                                + (absCamera>>16)/10;
                        if (attackFlags[1] == 0) {
                            setSlotBounds(1, 40000, 60000 + 100000, 60000 + 1000, -1);
                        }
                        // On a bend sharper than 27, the rival's step is taken from its car-data
                        // byte instead of speed[1]. For example, speed 120 with byte 10 gives
                        // 120*10000>>2, which is 300000.
                        delta = ((speed[1]>>14) * ((dataBuffer[33+carTypes[1]]&0xFF)*1000))>>2;
                    } else if (attackFlags[1] != 0) {
                        attackFlags[1] = 0;
                    }
                }
                // Under a hazard, the step shrinks with the player's speed: 200/256 above 140,
                // 230/256 above 110, and 250/256 above 80.
                if (hazardState != 0) {
                    if ((speed[0]>>14) > 140) {
                        delta = (delta*200)>>8;
                    } else if ((speed[0]>>14) > 110) {
                        delta = (delta*230)>>8;
                    } else if ((speed[0]>>14) > 80) {
                        delta = (delta*250)>>8;
                    }
                } else {
                    // Otherwise the gap is rubber-banded. A rival more than 90 units ahead moves
                    // at half step, and one more than 60 behind moves at double step.
                    if ((racerPos[1]-racerPos[0]>>20) > 90) {
                        delta >>= 1;
                    } else if ((racerPos[1]-racerPos[0]>>20) < -60) {
                        delta <<= 1;
                    }
                }
            } else {
                delta = speed[carIndex];
            }
            racerPos[carIndex] += delta;

            // hitTimers is raised each time a car covers another 15 track units (15<<20). For the
            // player, this happens only while aiState is 0.
            if ((carIndex != 0 || aiState == 0) && racerPos[carIndex]-cooldownTimes[carIndex]>>20 > 15) {
                cooldownTimes[carIndex] = racerPos[carIndex];
                hitTimers[carIndex] = 1;
            }
        }
        // Cars count as touching when under 3 track units apart and under 49 units apart sideways.
        if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) < 3
                && absoluteValue((pieces[0].x-pieces[1].x)>>16) < 49
                && aiMode[0] == 0) {
            // When the rival is behind, contact costs the player dataBuffer[30] speed units,
            // floored at 0. collisionSide records which way the rival sits, 1 or 2, for the edge
            // check further down.
            if (racerPos[1]-racerPos[0] < 0) {
                if (pieces[0].x-pieces[1].x < 0) {
                    collisionSide = 1;
                } else {
                    collisionSide = 2;
                }
                speed[0] -= (dataBuffer[30]&0xFF)<<14;
                if (speed[0] < 0) {
                    speed[0] = 0;
                }
            } else if (pieces[1].x-pieces[0].x < 0) {
                // When the rival is ahead, it is shoved 2 units (131072 is 2<<16) away from the
                // player and kept inside baseLane.
                pieces[1].x -= 131072;
                if ((pieces[1].x>>16) < -baseLane) {
                    pieces[1].x = -baseLane << 16;
                }
                if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) > 2) {
                    racerPos[0] = racerPos[0] - 3145728;
                }
            } else {
                pieces[1].x += 131072;
                if ((pieces[1].x >> 16) > baseLane) {
                    pieces[1].x = baseLane << 16;
                }
                if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) > 2) {
                    racerPos[0] = racerPos[0] - 3145728;
                }
            }
        }

        // ── 3. Race position (overtake labels) ───────────────────────────────
        if (carTypes[1] != -1) {
            // flagMode is 0 until the first order is known, and no label is shown for that first
            // result. After that, 1 means the player leads and 2 means the rival leads. A label
            // appears only when the lead changes hands.
            if (flagMode == 1) {
                if (flagMode != 2 && racerPos[0] < racerPos[1]) {
                    if (randomInt(100) < 100) {
                        if (flagMode != 0) {
                            drawLabel(0, 1);
                        }
                    }
                    flagMode = 2;
                }
            } else if (racerPos[0] > racerPos[1]) {
                if (randomInt(100) < 100) {
                    if (flagMode != 0) {
                        drawLabel(0, 0);
                    }
                }
                flagMode = 1;
            }
        }
        if (deadlines[0] != -1) {
            // ── 6. Race end / win / lose ──
            if (busy == 0 || busy == 10) {
                // The race is settled either by alarmState 2 or by the rival passing 45 units
                // beyond the last checkpoint. Clearing flag makes this happen once. finishTime is
                // kept only when the rival crossed, and only the first time.
                if (flag != 0
                        && (alarmState == 2
                            || racerPos[1] >= (checkpoints[checkpointCount-1] + 45L) << 20)) {
                    gapToLead = (int)((racerPos[0]-racerPos[1])>>20);
                    if (gapToLead > 0) {
                        bonusActive = 1;
                    }
                    if (alarmState != 2 && finishTime == 0) {
                        finishTime = raceTime;
                    }
                    flag = 0;
                }
                if (alarmState == 2) {
                    alarmState = 0;
                    if (mode2 == 0 || mode2 == 1) {
                        // Once flashState runs past the refill table, fuel is set to -1 instead of
                        // being refilled.
                        if (flashState >= fuelRefills.length) {
                            fuel = -1;
                        } else {
                            // The refill adds (entry+1)<<10 and is capped at 99<<10.
                            fuel += (fuelRefills[flashState] + 1) << 10;
                            if (fuel / 1000 > 99) {
                                fuel = 99 << 10;
                            }
                            busy = 0;
                            playSound(3, 6, 1);
                            if (carTypes[1] != -1) {
                                long dist;
                                int text;
                                int delta = 0;
                                // The random bit chooses both the speaking icon and the line. Note
                                // that for a gap beyond 55, the bit-to-line pairing is reversed
                                // between leading and trailing.
                                if ((dist = racerPos[0]-racerPos[1]>>20) > 0) {
                                    if (dist > 55) {
                                        if ((delta = randomInt(100)&1) == 0) {
                                            text = 5;
                                        } else {
                                            text = 11;
                                        }
                                    } else if ((delta = randomInt(100)&1) != 0) {
                                        text = 8 + randomInt(3);
                                    } else {
                                        text = 6 + randomInt(2);
                                    }
                                } else if (dist < -55) {
                                    if ((delta = randomInt(100)&1) == 1) {
                                        text = 5;
                                    } else {
                                        text = 11;
                                    }
                                } else if ((delta = randomInt(100)&1) == 0) {
                                    text = 8 + randomInt(3);
                                } else {
                                    text = 6 + randomInt(2);
                                }
                                stopAllChannels();
                                drawLabel(delta, text);
                            }
                        }
                        flashState++;
                    }
                    deadlines[0] = -1;
                    // For kind 6, the race is closed out. Hit, combo and AI state are cleared, and
                    // the result is stored in gameVars[12]: 5 in any mode2 other than 0, 3 if the
                    // player leads, and 4 otherwise. Only result 3 plays its sound.
                    if (kind == 6) {
                    	cooldown = 1;
                        busy = 2;
                    
                        stopAllChannels();
                        vibrate(0, 0);
                        attackFlags[0] = 0;
                        attackFlags[1] = 0;
                        aiCounter = 0;
                        aiState = 0;
                        drift = 0;
                        crashCount[0] = 0;
                        bonusPosition = -1;
                        resetSlot(hintSlotC);
                        hintSlotC = -1;
                        // hintSlotA is released only when hintSlotB says it is in use, and both
                        // are then marked free.
                        if (hintSlotB != -1) {
                            resetSlot(hintSlotA);
                        }
                        hintSlotB = -1;
                        hintSlotA = -1;
                        if (mode2 != 0) {

                            gameVars[12] = 5;
                        } else if (racerPos[0] > racerPos[1]) {

                            gameVars[12] = 3;
                        } else {

                            gameVars[12] = 4;
                        }
                        gameVars[13] = 0;
                        resetTextState();
                        if (gameVars[12] == 3) {

                            playSound(0, 16, 1);
                        }
                    }
                }
            }
        }

        // Advance the road position, wrapping at the map end
        roadPos += ((cameraX>>16) * (speed[0]>>16)) << 10;
        if (roadPos>>16 >= mapEnd) {
            roadPos = ((roadPos>>16) - mapEnd)<<16;
        }
        if (roadPos>>16 < 0) {
            // Addition binds before the shift here. For example, -3 with mapEnd 500 becomes
            // 497<<16.
            roadPos = mapEnd + ((roadPos>>16)) << 16;
        }

        // Shift the road curve buffer
        roadAccum += speed[0] / 2;
        final int roadIdx = roadAccum>>16;
        int addr = roadIdx >= halfColumns ? halfColumns-1 : roadIdx;
        if (roadAccum>>16 >= 2) {
            for (int i = 0; i < addr; i++) {
                columnSpeed[0] = cameraX>>16;
                for (int j = halfColumns-1; j > 0; j--) {
                    columnSpeed[j] = columnSpeed[j-1];
                }
            }
            roadAccum = 0;
        }
        for (int i = halfColumns-1; i >= 0; i--) {
            // columnDrift is each column's stored bend scaled by its depth factor, which is the
            // sideways offset for sprites at that depth.
            columnDrift[i] = columnSpeed[i] * columnScale[i] >> 16;
        }

        // ── Projected positions of the racers ─────────────────────────────────
        // Update relative position of enemy car
        pieces[1].z = (int)(racerPos[1]-racerPos[0]>>2) + playerColumn;
        if (pieces[1].z < 0) {
            pieces[1].z = 0;
        }

        racerViews[0] = toScreenScaled(pieces[0]);
        racerViews[1] = toScreenScaled(pieces[1]);

        // Move racers depending on road alignment variable
        for (int i = activeCount-1; i >= 0; i--) {
            // Two screen rows share one curve column, so a projected y maps to row (y-horizonY)/2,
            // clamped to the buffer.
            int k = (racerViews[i].y-horizonY)/2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns-1;
            }
            racerShift[i] = columnDrift[k];
            racerViews[i].x += columnDrift[k];
        }

        {
            // playerRank is 2 when there is no rival, or when the player projects higher on screen
            // than the rival.
            if (activeCount == 2) {
                playerRank = 1;
                if (racerViews[0].y < racerViews[1].y) {
                    playerRank = 2;
                }
            } else {
                playerRank = 2;
            }
        }

        // ── 7. Enemy pedestrians ──────────────────────────────────────────────────
        for (int i = 3; i >= 0; i--) {
            if (enemyKinds[i] != -1) {
                enemies[i].z -= speed[0];
                if (enemies[i].z < 0) {
                    for (int j = 3; j > 0; j--) {
                        if (pedSlot[j] == i) {
                            pedSlot[j] = -1;
                            break;
                        }
                    }
                    enemyKinds[i] = -1;
                    pedVisible[i] = 0;
                }
                // Pedestrians at depth 250 or more are not drawn.
                if (enemies[i].z >> 16 >= 250) {
                    pedVisible[i] = 0;
                } else {
                    pedVisible[i] = 1;
                    enemyViews[i] = toScreen(enemies[i]);
                    int k = (enemyViews[i].y-horizonY)/2;
                    if (k < 0) {
                        k = 0;
                    }
                    if (k >= halfColumns) {
                        k = halfColumns-1;
                    }
                    enemyViews[i].x += columnDrift[k];
                }
            }
        }

        // ── 10. Roadside obstacles ───────────────────────────────────────────────
        // Update the obstacle depth and projected positions on screen
        for (int i = 11; i >= 0; i--) {
            obstacles[i].z -= speed[0];
            if (obstacles[i].z < 0) {
                // Slots recycle 250 units ahead and keep the overshoot. For example, z -3000
                // becomes 16381000 (250<<16 is 16384000).
                obstacles[i].z = (16384000 - (0 - obstacles[i].z));
                if (bonusIndex != -1 && bonusIndex == i) {
                    bonusIndex = -1;
                }
                // Slots 0 to 5 are on the left (x -1) and 6 to 11 on the right (x +1). The type is
                // taken from leftBlink or leftAnim. Types 8 and 11 are multiplied out to 220 and
                // 270.
                if (i < 6) {
                    cursorIndex = i;
                    carBlinkTimers[i] = leftBlink;
                    obstacles[i].x = -1;
                    // A pending bonus attaches to the next recycled slot of type 11 on the
                    // requested side, and bonusMode is then cleared.
                    if (bonusMode == 1 && leftBlink == 11) {
                        bonusIndex = i;
                        bonusMode = 0;
                    }
                } else {
                    carBlinkTimers[i] = leftAnim;
                    obstacles[i].x = 1;
                    if (bonusMode == 2 && leftAnim == 11) {
                        bonusIndex = i;
                        bonusMode = 0;
                    }
                }
                if (carBlinkTimers[i] == 8) {
                    obstacles[i].x *= 220;
                } else if (carBlinkTimers[i] == 11) {
                    obstacles[i].x *= 270;
                }
            }
            items[i] = toScreen(obstacles[i]);
        }
        // Slot i and slot i+6 are assumed to share a depth, so the right slot takes the left
        // slot's curve row.
        for (int i = 5; i >= 0; i--) {
            int k = (items[i].y - horizonY) / 2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns - 1;
            }
            items[i].x += columnDrift[k];
            items[i + 6].x += columnDrift[k];
        }

        // ── Roadside rows ────────────────────────────────────────────────────────
        // Update their depth and projected positions on screen

        for (int i = 11; i >= 0; i--) {
            leftCars[i].z -= speed[0];
            if (leftCars[i].z < 0) {
                // Roadside rows recycle 290 units ahead (19005440 is 290<<16). nearCount remembers
                // the last recycled left slot.
                leftCars[i].z = (19005440 - (0 - leftCars[i].z));
                if (i < 6) {
                    this.nearCount = i;
                }
            }
            bubbles[i] = toScreen(leftCars[i]);
        }
        
        // Move projected positions if they are on bent section of the road
        for (int i = 5; i >= 0; i--) {
            int k = (bubbles[i].y-horizonY)/2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns-1;
            }
            bubbles[i].x += columnDrift[k];
            bubbles[i+6].x += columnDrift[k];
        }
        
        
        // The grid walks the six-slot ring starting at the nearest slot. Each of 3 rows fills 12
        // entries, left at i and right at i+6, for 36 in total.
        int idx = this.nearCount;
        for (int i = 0; i < 6; i++) {
            int w = (23 * bubbles[idx].scale) >> 16;
            for (int r = 2; r >= 0; r--) {
                int h = (bubbles[idx].scale * (4 + ((r) << 2))) >> 16;
                gridXs[i + r * 12] = bubbles[idx].x;
                gridYs[i + r * 12] = bubbles[idx].y + h - (w >> 1) + 15;
                gridXs[i + 6 + r * 12] = bubbles[idx + 6].x;
                gridYs[i + 6 + r * 12] = bubbles[idx + 6].y + h - (w >> 1) + 15;
            }
            if (++idx == 6) {
                idx = 0;
            }
        }

        // Reset hit indicator
        if (crashStage != 0 && clock-lastCrashTime > 400) {
            crashStage = 0;
            resetSlot(3);
            resetSlot(hintSlotA);
            hintSlotA = -1;
            hintSlotB = -1;
        }

        // ── 9. Racer collisions with the road edge and each other ─────────────
        for (int i = 0; i < activeCount; i++) {

            if (aiMode[i] != 0) {        // ── damaged (spinning) ──
                // impulse2 is negative, so a spinning car decelerates to a stop. It can no longer
                // attack once its speed reaches 40.
                speed[i] += impulse2[i];
                if (speed[i] <= 40) {
                    attackFlags[i] = 0;
                }
                if (speed[i] <= 0) {
                    speed[i] = 0;
                    aiMode[i] = 0;
                    crashStreak[i] = 0;
                    if (i == 0) {
                        resetSlot(hintSlotD);
                        hintSlotD = -1;
                        stopChannel(2);
                        if (busy == 0) {
                            playSound(2, 8, -1);
                            cooldown2 = 2050;
                        }
                        vibrate(0, 0);
                    }
                } else {
                    if (vibrating == 0) {
                        vibrate(1, 500);
                    }
                    pieces[i].x += this.velocity[i];
                    // Once the remaining push is smaller than one decay step, both are zeroed,
                    // which stops it from flipping sign and oscillating.
                    if (absoluteValue(this.velocity[i]) < absoluteValue(accelStep[i])) {
                        final int[] vel = this.velocity;
                        final int n = i;
                        accelStep[i] = 0;
                        vel[n] = 0;
                    } else {
                        this.velocity[i] += accelStep[i];
                    }
                    // Hitting the edge while spinning clamps x to the lane and reverses both
                    // velocity and its decay, so the car bounces back inward.
                    if (absoluteValue(pieces[i].x >> 16) > baseLane) {
                        if (pieces[i].x < 0) {
                            pieces[i].x = -baseLane<<16;
                        } else {
                            pieces[i].x = baseLane<<16;
                        }
                        this.velocity[i] = -this.velocity[i];
                        accelStep[i] = -accelStep[i];
                        if (busy == 0) {
                            playSound(3, 5, 1);
                        }
                    }
                    if (this.velocity[i] >= 0) {
                        spawnIndex[i] += speed[i] / 10;
                        // While a wobble runs, the frame index is held at 2 going forward or at
                        // length-2 going backward, so only a few frames of moveData play instead
                        // of a full spin cycle.
                        if (stunCount[i] != -1 && spawnIndex[i] >> 16 > 2) {
                            spawnIndex[i] = 2<<16;
                        }
                        // spawnIndex is 16.16 into moveData and wraps in both directions, so a
                        // full spin loops the frames.
                        if (spawnIndex[i] >> 16 >= moveData.length) {
                            spawnIndex[i] = spawnIndex[i] - (moveData.length<<16);
                        }
                    } else {
                        spawnIndex[i] -= speed[i] / 10;
                        if (stunCount[i] != -1 && spawnIndex[i] >> 16 < moveData.length-2 && spawnIndex[i] >> 16 > 1) {
                            spawnIndex[i] = (moveData.length-2)<<16;
                        }
                        if (spawnIndex[i] < 0) {
                            spawnIndex[i] = (moveData.length<<16) + spawnIndex[i];
                        }
                    }
                    if (stunCount[i] != -1 && --stunCount[i] == -1) {
                        aiMode[i] = 0;
                    }
                }

            } else {                     // ── normal lane driving ──
                // Only the player is pushed outward by the bend, proportional to bend times speed,
                // and only while not busy.
                if (i == 0 && hazardState == 0) {
                    if (busy == 0) {
                        pieces[i].x -= ((cameraX >> 16) * speed[i]) >> 8;
                    }
                }
                if (absoluteValue(pieces[i].x >> 16) > baseLane
                        || (aiState == 4 && i == 0) || collisionSide != 0) {

                    if (hazardState == 0 && busy == 0) {

                        // At 100 or below, and when not in a player side collision, leaving the
                        // lane is only a scrape. The car is clamped to ±51 and loses
                        // dataBuffer[31]*39000/4 speed.
                        if ((speed[i] >> 14) <= 100 && (collisionSide == 0 || i != 0)) {
                            // scrape along the road edge
                            vibrate(1, 500);
                            resetSlot(hintSlotA);
                            hintSlotA = -1;
                            hintSlotB = -1;
                            if (pieces[i].x < 0) {
                                pieces[i].x = (-51 << 16);
                            } else {
                                pieces[i].x = (51 << 16);
                            }

                            speed[i] -= (((dataBuffer[31] & 0xFF) * 39000) >> 2);
                            if (speed[i] < 0) {
                                speed[i] = 0;
                            }
                            if (i == 0) {
                                // crashStage picks the indicator. The first scrape shows a sprite
                                // by speed band, and the fourth shows a different one. Each scrape
                                // refreshes lastCrashTime.
                                if (crashStage == 0) {
                                    if ((speed[0] >> 14) > 120) {
                                        allocSlot(3, 29, 1, carX - ((10 * perspective) >> 16), carY, 28, 32, 771);
                                        drainFuel(5);
                                    } else if ((speed[0] >> 14) > 60) {
                                        allocSlot(3, 28, 1, carX, carY, 28, 32, 257);
                                        drainFuel(3);
                                    } else if ((speed[0] >> 14) > 30) {
                                        allocSlot(3, 27, 1, carX, carY, 28, 32, 257);
                                        drainFuel(1);
                                    }
                                    if (busy == 0) {
                                        playSound(3, 5, 1);
                                    }
                                } else if (crashStage == 3) {
                                    allocSlot(3, 33, 4, carX - ((10 * perspective) >> 16), carY, 34, 32, 67592);
                                    drainFuel(1);
                                }
                                lastCrashTime = clock;
                                crashStage++;
                            }

                        } else {
                            // full knock-back collision
                            aiMode[i] = 2;
                            if (hintSlotB != -1) {
                                resetSlot(hintSlotA);
                            }
                            hintSlotB = -1;
                            hintSlotA = -1;

                            int streakLimit = 0;
                            if ((speed[i] >> 14) < 30) {
                                streakLimit = 4;
                            } else if ((speed[i] >> 14) < 60) {
                                streakLimit = 3;
                            } else if ((speed[i] >> 14) < 90) {
                                streakLimit = 2;
                            } else if ((speed[i] >> 14) < 130) {
                                streakLimit = 1;
                            }
                            if (aiState == 4) {
                                streakLimit = 0;
                            }

                            // Hits closer together than the window build a streak, and the window
                            // shrinks by 40 clock units per limit step, from 1100 to 940 at the
                            // slowest speed band.
                            if (clock - lastHitTime[i] < 1100 - (streakLimit * 40)) {
                                crashStreak[i]++;
                            } else {
                                crashStreak[i] = 0;
                            }
                            lastHitTime[i] = clock;
                            crashCount[i] = 0;
                            this.velocity[i] = speed[i] >> 2;
                            // The divisor sets how many frames the knock-back lasts: at speed
                            // 120<<14 (1966080), 1966080>>8 is 7680, and 7680/132 gives 58. The
                            // lateral push then fades in about 58 steps, and the speed reaches
                            // zero in about as many. It is never below 1, so the divisions after
                            // it cannot divide by zero.
                            int bounceCalc = (speed[i] >> 8) / (132);
                            if (bounceCalc == 0) {
                                bounceCalc = 1;
                            }
                            accelStep[i] = this.velocity[i] / bounceCalc;
                            this.velocity[i] = -this.velocity[i];
                            // The push starts toward negative x and is mirrored when the car is on
                            // the right or was struck from side 1, so the car moves toward that
                            // side's edge and bounces back.
                            if (pieces[i].x > 0 || (collisionSide == 1 && i == 0)) {
                                this.velocity[i] = -this.velocity[i];
                                accelStep[i] = -accelStep[i];
                            }
                            impulse2[i] = -speed[i] / bounceCalc;
                            spawnIndex[i] = 0;
                            stopChannel(1);
                            stopChannel(2);
                            stopChannel(3);
                            if (i == 0) {
                                stopAllChannelsAndClear();
                                attackFlags[0] = 0;
                            }
                            stunCount[i] = -1;

                            // A light hit gives a short wobble (stunCount counts down), and
                            // otherwise a full spin lasts until the speed reaches zero. At 130 or
                            // more the limit is 0, so from 155 up a hit always spins fully unless
                            // it is a side collision on the player.
                            if (crashStreak[i] < streakLimit || (speed[i] >> 14) < 155 || (collisionSide != 0 && i == 0)) {
                                // For the 58-frame example this gives 4 frames of wobble, and
                                // stunCount -1 means spin until stopped.
                                stunCount[i] = bounceCalc / 12;
                                if (randomInt(100) < 100) {
                                    drawLabel(0, 3);
                                }
                                vibrate(1, 500);
                                if (busy == 0) {
                                    playSound(3, 5, 1);
                                    playSound(2, 8, -1);
                                    cooldown2 = 2050;
                                }
                                // The player's crash sprite and speed loss are applied only when
                                // animStage[3] is 0. collisionSide is cleared here so the side hit
                                // is not counted again.
                                if (i == 0 && animStage[3] == 0) {
                                    if ((speed[0] >> 14) > 120) {
                                        allocSlot(3, 29, 1, carX - ((10 * perspective) >> 16), carY, 28, 32, 771);
                                        drainFuel(5);
                                    } else if ((speed[0] >> 14) > 60) {
                                        allocSlot(3, 28, 1, carX, carY, 28, 32, 257);
                                        drainFuel(3);
                                    } else if ((speed[0] >> 14) > 30) {
                                        allocSlot(3, 27, 1, carX, carY, 28, 32, 257);
                                        drainFuel(2);
                                    } else {
                                        drainFuel(1);
                                    }
                                    speed[0] -= (dataBuffer[31] & 0xFF) << 14;
                                    if (speed[0] < 0) {
                                        speed[0] = 0;
                                    }
                                    collisionSide = 0;
                                }

                            } else {
                                if (randomInt(100) < 100) {
                                    drawLabel(0, 4);
                                }
                                if (busy == 0) {
                                    playSound(2, 7, -1);
                                    cooldown2 = 1794;
                                }
                                if (i == 0) {
                                    // A full spin of the player allocates the spin hint into
                                    // hintSlotD, which is released when the spin ends, and drains
                                    // 30 fuel.
                                    hintSlotD = allocSlot(-1, 46, 4, -1, (screenHeight >> 1) - ((10 * perspective) >> 16), 34, 29, 66050);
                                    setSlotBounds(0, 40000, 60000 + 100000, 60000 + 1000, -1);
                                    drainFuel(30);
                                }
                                vibrate(1, 500);
                            }

                            // Any knock-back of the player breaks the hit combo and cancels drift
                            // and AI state.
                            if (i == 0) {
                                hitCount = 0;
                                comboCount = 0;
                                lastHit = -1;
                                drift = 0;
                                aiState = 0;
                                aiCounter = 0;
                                bonusPosition = -1;
                                resetSlot(hintSlotC);
                                hintSlotC = -1;
                                crashCount[0] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

  
    /**
     * Always draws exactly the given number of digits, with leading zeros, each cell one pixel
     * apart. The value must stay below 10^digits, because a larger leading digit indexes past the
     * digit strip.
     */
    private void drawNumber(Graphics g, Image img,
            int x, int y,
            int srcX, int srcY, int cellW, int cellH,
            int value, int digits, int bgColor) {
        int power = 1;
        for (int i = 0; i < digits-1; i++) {
            power *= 10;
        }
        if (bgColor != -1) {
            g.setColor(bgColor);
        }
        int i = 0;
        while (power != 0) {
            int digit = value / power;
            if (bgColor != -1) {
                // With bgColor -1, nothing behind the digits is cleared.
                g.fillRect(x+i*(cellW+1), y, cellW, cellH);
            }
            drawImageClipped(g, img, x+i*(cellW+1), y, srcX+digit*cellW, srcY, cellW, cellH);
            if (power == 1) {
                break;
            }
            value -= digit * power;
            power /= 10;
            i++;
        }
    }


    /**
     * Redraws only the fields that differ from prev, so prev must match what is already on screen.
     * For example, 83456 shows as 01:23 and 45. Minutes take two digits, so times of 100 minutes
     * or more do not fit.
     */
    private void drawTime(Graphics g, Image img, int xPos, int yPos, int curr, int prev) {
        if (curr == prev) {
            return;
        }

        final int color = packColor(0, 0, 0);

        // Minutes
        int curMin = curr/60000;
        int prevMin = prev/60000;
        if (curMin != prevMin) {
            drawNumber(g, img, xPos, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curMin, 2, color);
            // The separators sit after cell 2 and cell 5, and the seconds and centiseconds start
            // at cells 3 and 6.
            drawImageClipped(g, img,
                    xPos+(atlas[0][3][2]+1<<1), yPos,
                    atlas[0][8][0],atlas [0][8][1], atlas[0][8][2], atlas [0][8][3]);
        }

        // Seconds
        int curSec = (curr - curr/60000*60000)/1000;
        int prevSec = (prev - prev/60000*60000)/1000;
        if (curSec != prevSec) {
            drawNumber(g, img,
                    xPos+(atlas[0][3][2]+1)*3, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curSec, 2, color);
            drawImageClipped(g, img,
                    xPos+(atlas[0][3][2]+1)*5, yPos,
                    atlas[0][9][0],atlas [0][9][1], atlas[0][9][2], atlas [0][9][3]);
        }

        // Centiseconds
        int curCs = curr%1000/10;
        int prevCs = prev%1000/10;
        if (curCs != prevCs) {
            drawNumber(g, img,
                    xPos+(atlas[0][3][2]+1)*6, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curCs, 2, color);
        }
    }

    /**
     * Fuel is drained only in mode2 2, when not frozen and not busy, and never goes below zero.
     */
    private void drainFuel(int i) {
        if (frozen == 0
                && mode2 == 2) {
            if (busy == 0) {
                fuel2 -= i;
                if (fuel2 < 0) {
                    fuel2 = 0;
                }
            }
        }
    }
}
