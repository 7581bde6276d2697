import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas
    implements Runnable
{

    private boolean running;
    private boolean paused;
    private long clock;
    private long clock2;
    private byte mode;
    private byte autoMode;
    private String storeName;
    private String recordKey;

    private Image banner;//物品界面背景图片
    private int screenWidth;
    private int screenHeight;
    private int cursorX;
    private int cursorY;
    private int lineHeight;
    private int baseline;
    private int tick;
    private int pulse;
    private int screenWidth2;
    private int screenHeight2;
    private byte activeIcon;
    private byte dataBytes[];
    private Image images[];
    private String locationNames[];
    private String labels[];
    private Font font;
    private Font font2;

    private Random random;

    private int perspective;
    private byte hardMode;
    private Image backBuffer;
    private short atlas[][][] = null;
    private byte animFrames[][] = null;
    private byte animStage[] = new byte[6];
    private byte animType[] = new byte[6];
    private byte animTrack[] = new byte[6];
    private byte animTimer[] = new byte[6];
    private int animValue[] = new int[6];
    private int slotX[] = new int[6];
    private int slotY[] = new int[6];
    private int slotSpeed[] = new int[6];
    private int animPacked[] = new int[6];
    private int slotDepth[] = new int[6];
    private int animOffX[][] = new int[6][6];
    private int animOffY[][] = new int[6][6];

    private Vector3 obstacles2[];
    private Vector3 pieces[];
    private Triple playerCarViews[];
    private byte enemyKinds[];
    private byte pedSlot[];
    private long racerPos[];
    private int distance;
    private byte script[];
    private byte commandLengths[];
    private long startTime;
    private long lapTime;
    private int lapCount;
    private int moveStep;
    private int moveAccum;
    private byte moveDir;
    private int nitro;
    private int pulseStep;
    private int pulseAccum;
    private byte pulseDir;
    private int alertState;
    private int alertStart;
    private int alertEnd;
    private byte alertMask;
    private int distanceTravelled;
    private int flashStart;
    private int flashEnd;
    private byte flashColor;
    private byte blinkMode;
    private byte bonusMode;
    private int moveRemaining;
    private int moveTarget;
    private int counts[];
    private int step;
    private long crashTime;
    private long deadlines[];
    private byte flag;
    private byte kind;
    private int bonusPosition;
    private byte aiState;
    private byte hazardState;
    private int impulse;
    private int dashMode;
    private byte leftAnim;
    private byte leftBlink;

    private boolean finished2;

    private void resetAllSlots()
    {
        for (int i = 0; i < 6; i++)
            resetSlot(i);

        hintSlotA = -1;
        hintSlotB = -1;
        hintSlotC = -1;
        hintSlotD = -1;
        eventId = -1;
    }

    private void resetSlot(int index)
    {
        // Only indexes 0 to 4 are cleared. -1 and anything above 4 return with no change, so an
        // unset handle can be passed directly.
        if (index < 0 || index > 4)
            return;
        animStage[index] = 0;
        for (int j = 0; j < 6; j++)
        {
            animOffX[index][j] = 0;
            animOffY[index][j] = 0;
        }

    }

    private int allocSlot(int requestedIndex, int animId, int typeId, int x, int y, int spacing,
						  int depth, int packed)
    {
        // Returns -1 while busy, or when no slot is free. A requested index other than -1 is
        // overwritten whatever its state.
        if (busy != 0)
            return -1;
        int result = -1;
        if (requestedIndex != -1)
        {
            animStage[requestedIndex] = 1;
            animValue[requestedIndex] = 0;
            animTimer[requestedIndex] = 0;
            animType[requestedIndex] = (byte)typeId;
            animTrack[requestedIndex] = (byte)animId;
            slotX[requestedIndex] = x;
            slotY[requestedIndex] = y;
            slotDepth[requestedIndex] = depth;
            slotSpeed[requestedIndex] = spacing;
            animPacked[requestedIndex] = packed;
            for (int j = 0; j < 6; j++)
            {
                animOffX[requestedIndex][j] = 0;
                animOffY[requestedIndex][j] = 0;
            }

            result = requestedIndex;
        } else
        {
            for (int slot = 0; slot < animStage.length; slot++)
            {
                if (animStage[slot] != 0)
                    continue;
                animStage[slot] = 1;
                animValue[slot] = 0;
                animTimer[slot] = 0;
                animType[slot] = (byte)typeId;
                animTrack[slot] = (byte)animId;
                slotX[slot] = x;
                slotY[slot] = y;
                slotDepth[slot] = depth;
                slotSpeed[slot] = spacing;
                animPacked[slot] = packed;
                for (int j = 0; j < 6; j++)
                {
                    animOffX[slot][j] = 0;
                    animOffY[slot][j] = 0;
                }

                result = slot;
                break;
            }

        }
        return result;
    }

    private void drawSlots(Graphics g)
    {
        if (mode == 0) return;
        for (int i = 0; i < animStage.length; i++)    //循环绘制六个slot
        {
            if (animStage[i] == 0)
                continue;
            // Type 6 is a static atlas image taken from entry 33 + (track - 42), not a piece
            // strip.
            if (animType[i] == 6)
            {
                drawImageClipped(g, images[2], slotX[i], slotY[i], atlas[1][33 + (animTrack[i] - 42)][0],
                        atlas[1][33 + (animTrack[i] - 42)][1], atlas[1][33 + (animTrack[i] - 42)][2],
                        atlas[1][33 + (animTrack[i] - 42)][3]);
                continue;
            }
            int drawX = slotX[i];
            int drawY = slotY[i];
            byte trackIdx = animTrack[i];
            int value = animValue[i];
            int scaledWidth = 32 * perspective >> 16;
            int segmentStep = slotSpeed[i] * perspective >> 16;
            int bankAngle = -slotDepth[i];
            int segOff = 0;

            // -1 means centre horizontally, using the first piece's size times the piece count.
            if (drawX == -1)
                drawX = screenWidth - animFrames[trackIdx].length * (((value & 0xf) << 3) * perspective >> 16) >> 1;

            // animValue holds one 4-bit size per piece, lowest nibble first, with each step worth
            // 8 pixels before perspective. For example, nibble 4 at perspective 0x10000 gives 32
            // px. A zero nibble draws nothing but still advances the offset, and pieces past the
            // eighth always read 0.
            for (int s = 0; s < animFrames[trackIdx].length; s++)
            {
                int zScaleReal = 0x10000;
                if ((value & 0xf) != 0)
                {
                    int spriteRealWidth = ((value & 0xf) << 3) * perspective >> 16;
                    int spriteRealHeight = ((value & 0xf) << 3) * perspective >> 16;
                    zScaleReal = (spriteRealWidth << 16) / scaledWidth;
                    drawSprite(
                            g,
                            7,
                            drawX + (-segOff * lookupAngle(0, bankAngle) >> 15) + ((scaledWidth - spriteRealWidth) >> 1) + animOffX[i][s],
                            drawY + (-segOff * lookupAngle(1, bankAngle) >> 15) + ((scaledWidth - spriteRealHeight) >> 1) + animOffY[i][s],
                            spriteRealWidth,
                            spriteRealHeight,
                            (animFrames[trackIdx][s] & 7) << 5,
                            (animFrames[trackIdx][s] >> 3) << 5,
                            32,
                            32,
                            0);
                }
                value >>= 4;
                // Pieces drawn larger than 32 px push the next one further along, in proportion to
                // their 16.16 size ratio.
                segOff += segmentStep * zScaleReal >> 16;
            }

        }

    }

    private Triple toScreen(Vector3 vec)
    {
        Triple triple = new Triple(this);
        int depth = vec.z >> 16;
        // Depth is the whole part of z; 0 is raised to 1 so the divide cannot fail. For example, z
        // of 90 << 16 gives scale 0x8000, half size.
        if (depth == 0)
            depth = 1;
        int scale = 0x2d0000 / depth;
        triple.first = cursorX + (vec.x * scale >> 16);
        triple.second = cursorY + (vec.y * scale >> 16);
        triple.third = scale + 15000;
        return triple;
    }

    private Triple toScreenScaled(Vector3 vec)
    {
        Triple triple = new Triple(this);
        int depth = vec.z >> 16;
        // Unlike toScreen, x here is 16.16 and loses its fraction first, while y is still
        // multiplied as given.
        int x = vec.x >> 16;
        if (depth == 0)
            depth = 1;
        int scale = 0x2d0000 / depth;
        triple.second = cursorY + (vec.y * scale >> 16);
        triple.first = cursorX + (x * scale >> 16);
        // The smaller hard-mode size affects only the returned scale, not the position.
        if (hardMode != 0)
            scale = scale * 0xb4 >> 8;
        triple.third = scale + 15000;
        return triple;
    }


    //时间轴
    private void updateTimeline(int force)
    {

        if (track != null)
        {
            for (int n = 0; n < activeCount; n++)
            {
                if (trackIndex[n] >= checkpointCount)
                    continue;
                // Still short of the current checkpoint, so interpolate between the previous
                // checkpoint and this one. The upper 16 bits of trackLengths hold the length
                // reached at the previous checkpoint, and trackScales is the 16.16 growth across
                // this span.
                if (checkpoints[trackIndex[n]] > racerPos[n] >> 20)
                {
                    int prevCheckpoint = 0;
                    int prevLength = 0;
                    if (trackIndex[n] > 0)
                    {
                        prevCheckpoint = checkpoints[trackIndex[n] - 1];
                        prevLength = trackLengths[trackIndex[n] - 1] >> 16 & 0xffff;
                    }
                    int count;
                    if ((count = trackCounts[trackIndex[n]]) == 0)
                        count = 1;
                    // Fraction of the span covered, in 16.16. A zero count is treated as 1 so this
                    // never divides by zero.
                    int ratio = (int)((((racerPos[n] >> 20) - prevCheckpoint) << 16) / count);
                    digitIndex[n] = prevLength + (trackScales[trackIndex[n]] * ratio >> 16);
                    if (digitIndex[n] >= track.length)
                        digitIndex[n] = track.length - 1;
                } else
                {
                    // Passing a checkpoint only advances the index; interpolation resumes against
                    // the next checkpoint on the following call.
                    trackIndex[n]++;
                    counts[n] += step;
                }
            }

        }
        if (effectIndex < effectCount)
        {
            if (racerPos[0] > effectTimes[effectIndex][effectStep2])
            {
                // If the car is already past both the start and end of an effect window, the
                // window is closed without its id ever reaching blinkMode.
                if (effectStep2 == 0 && racerPos[0] > effectTimes[effectIndex][effectStep2 + 1])
                    effectStep2++;
                if (effectStep2 == 0)
                {
                    blinkMode = (byte)effectIds[effectIndex];
                    effectStep2++;
                } else
                {
                    effectIndex++;
                    blinkMode = 0;
                    effectStep2 = 0;
                }
            }
        } else
        {
            blinkMode = 0;
        }
		// Effects and checkpoint interpolation above always update. Camera, alerts and script only
		// advance while moving, forced, or in auto mode.
		if (speed[0] == 0 && force == 0 && autoMode == 0)
			return;

		if (lapCount != 0 || moveRemaining != 0)  //图像横向平移
		{
			moveAccum += speed[0];
			if ((moveAccum >> 20) > 0)
			{
				if (moveDir == 0)
				{
					// One step of moveStep for each whole unit of accumulated speed. The camera is
					// held within +-70 whole units.
					cameraX -= moveStep * (moveAccum >> 20);
					if ((cameraX >> 16) < -70)
						cameraX = -4587520;
				} else
				{
					cameraX += moveStep * (moveAccum >> 20);
					if ((cameraX >> 16) > 70)
						cameraX = 4587520;
				}
				// The pan ends exactly on moveTarget once either the distance or the step count
				// runs out.
				moveRemaining -= absoluteValue(moveStep * (moveAccum >> 20));
				if (moveRemaining < 0)
				{
					moveRemaining = 0;
					cameraX = moveTarget;
				}
				lapCount -= moveAccum >> 20;
				if (lapCount <= 0)
				{
					lapCount = 0;
					if (moveRemaining == 0)
						cameraX = moveTarget;
				}
				moveAccum = 0;
			}
		}
		if (nitro != 0) //图像纵向平移
		{
			pulseAccum += speed[0];
			if ((pulseAccum >> 20) > 0)
			{
				if (pulseDir == 0)
				{
					// The vertical camera is kept between 0 and 120 whole units.
					cameraY -= pulseStep * (pulseAccum >> 20);
					if (cameraY < 0)
						cameraY = 0;
				} else
				{
					cameraY += pulseStep * (pulseAccum >> 20);
					if ((cameraY >> 16) > 120)
						cameraY = 7864320;
				}
				nitro -= pulseAccum >> 20;
				if (nitro <= 0)
					nitro = 0;
				pulseAccum = 0;
			}
		}
		if (alertState != 0)
		{
			if (alertStart <= racerPos[0] >> 20 && alertState == 1)
				alertState++;
			if (alertEnd <= racerPos[0] >> 20)
				alertState = 0;
			// The trigger check runs whenever an alert is set, including before alertStart. The
			// low nibble of alertMask allows the left side (x <= -46) and the high nibble allows
			// the right side (x >= 46).
			if (alertState == 0)
			{
				if (hazardState != 0)
					hazardState = 3;
			} else if (hazardState == 0 && aiMode[0] == 0 && (speed[0] >> 14) > 70 && ((pieces[0].x >> 16) <= -46 && (alertMask & 0xf) != 0 || (pieces[0].x >> 16) >= 46 && (alertMask & 0xf0) != 0))
			{
				resetAllSlots();
				if ((pieces[0].x >> 16) <= -46)
				{
					hazardState = 1;
					// The car is placed at -70 or 74 whole units, in 16.16.
					pieces[0].x = -4587520;
				} else
				{
					hazardState = 2;
					pieces[0].x = 4849664;
				}
				impulse = (speed[0] >> 16) * 0xf618;
				if (aiState == 0)
					bonusPosition = -1;
				if (randomInt(100) < 100)
					triggerEffect(0, 2);
				int effectX = playerCarViews[0].first - (30 * perspective >> 16);
				int effectY = playerCarViews[0].second - (30 * perspective >> 16);
				if (hintSlotB != -1)
				{
					resetSlot(hintSlotA);
				}
				hintSlotB = -1;
				hintSlotA = -1;
				// speed >> 14 picks the effect: above 145, above 100, or any positive speed.
				if ((speed[0] >> 14) > 145)
				{
					allocSlot(-1, 36, 0, effectX, effectY, 28, 32, 0);
				} else if ((speed[0] >> 14) > 100)
				{
					allocSlot(-1, 35, 0, effectX, effectY, 28, 32, 0);
				} else if ((speed[0] >> 14) > 0)
				{
					allocSlot(-1, 34, 0, effectX, effectY, 28, 32, 0);
				}
				if ((speed[0] >> 14) > 130)
				{
					resetSlot(eventId);
					eventId = -1;
					if (dashMode != 0)
						hintSlotC = allocSlot(-1, 26, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
					else
						hintSlotC = allocSlot(-1, 18, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
				} else
				{
					resetSlot(eventId);
					eventId = -1;
					if (dashMode != 0)
						hintSlotC = allocSlot(-1, 25, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
					else
						hintSlotC = allocSlot(-1, 17, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
				}
				setSlotBounds(0, 40000, 0x27100, 61000, -1);
				stopChannel(2);
				playSound(2, 7, -1);
				cooldown2 = 1794;
			}
		}
		if (distanceTravelled != 0)
		{
			if (flashStart <= racerPos[0] >> 20 && distanceTravelled == 1)
				distanceTravelled++;
			if (flashEnd <= racerPos[0] >> 20)
				distanceTravelled = 0;
		}
		if (crashTime != 0L)
		{
			// While a wait is active, no command runs until the car has moved startTime past the
			// position where the wait began.
			if (startTime > racerPos[0] - crashTime)
				return;
			crashTime = 0L;
		}
		if (distance >= script.length)
			return;
		switch (script[distance])
		{
		// Any other opcode does not advance distance, so the same byte is read again on every
		// later call.
		default:
			break;

		case 9:
			distance += commandLengths[script[distance]];
			break;

		case 0:
			// Wait command: hold the script for n whole position units, where racerPos counts 1 <<
			// 20 per unit. lapTime is the running scheduled end of all waits. If the car is
			// already past it, the overshoot is taken off this wait so later waits do not drift;
			// for example, being 2 units late turns a wait of 5 into 3.
			startTime = (script[distance + 1] & 0xff) << 20;
			distance += commandLengths[script[distance]];
			lapTime += startTime;
			crashTime = racerPos[0];
			if (racerPos[0] > lapTime)
				startTime -= racerPos[0] - lapTime;
			break;

		case 1:
			moveDir = script[distance + 1];
			moveRemaining = (script[distance + 2] & 0xff) << 16;
			lapCount = script[distance + 3] & 0xff;
			if (lapCount == 0)
				lapCount = 1;
			// For example, a distance byte of 40 over 8 steps gives moveStep 5 << 16 per unit. The
			// target is fixed now, from the camera's current x.
			moveStep = moveRemaining / lapCount;
			moveAccum = 0;
			if (moveDir == 0)
				moveTarget = cameraX - moveRemaining;
			else
				moveTarget = cameraX + moveRemaining;
			moveRemaining = absoluteValue(moveRemaining);
			distance += commandLengths[script[distance]];
			break;

		case 2:
			pulseDir = script[distance + 1];
			int pulseDistance = (script[distance + 2] & 0xff) << 16;
			nitro = script[distance + 3] & 0xff;
			if (nitro == 0)
				nitro = 1;
			pulseStep = pulseDistance / nitro;
			pulseAccum = 0;
			distance += commandLengths[script[distance]];
			break;

		case 3:
			// Side byte 0 maps to left only (1), 1 to right only (16), and anything else to both
			// (17).
			alertMask = script[distance + 1];
			if (alertMask == 0)
				alertMask = 1;
			else if (alertMask == 1)
				alertMask = 16;
			else
				alertMask = 17;
			// Times are tens of position units ahead of now. For example, byte 3 starts the alert
			// 30 units on.
			alertStart = ((script[distance + 2] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			alertEnd = ((script[distance + 3] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			alertState = 1;
			distance += commandLengths[script[distance]];
			break;

		case 4:
			int blink = 0;
			// Byte 2 value 1 gives 8 and 2 gives 11, with anything else 0. A value of 11 also sets
			// bonusMode by side.
			switch (script[distance + 2])
			{
			case 1:
				blink = 8;
				break;

			case 2:
				blink = 11;
				break;
			}
			if (script[distance + 1] == 0)
			{
				leftBlink = (byte)blink;
				if (blink == 11)
					bonusMode = 1;
			} else
			{
				leftAnim = (byte)blink;
				if (blink == 11)
					bonusMode = 2;
			}
			distance += commandLengths[script[distance]];
			break;

		case 5:
			flashColor = script[distance + 1];
			if (flashColor == 0)
				flashColor = 32;
			else if (flashColor == 1)
				flashColor = 64;
			else
				flashColor = 96;
			flashStart = ((script[distance + 2] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			flashEnd = ((script[distance + 3] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			distanceTravelled = 1;
			distance += commandLengths[script[distance]];
			break;

		case 6:
			boolean added = false;
			// Uses the first of four enemy slots whose kind is -1. With none free, nothing spawns
			// but the command is still consumed.
			for (int slot = 0; slot < 4; slot++)
			{
				if (enemyKinds[slot] != -1)
					continue;
				enemyKinds[slot] = script[distance + 2];
				if (enemyKinds[slot] == 5 || enemyKinds[slot] == 6)
				{
					// kind keeps the raw 5 or 6, because the remap below runs afterwards.
					// Deadlines add the spawn distance plus 10 units (10 << 20).
					kind = enemyKinds[slot];
					if (enemyKinds[slot] == 6)
					{
						deadlines[0] = racerPos[0] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						deadlines[1] = racerPos[1] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						flag = 1;
					} else
					{
						deadlines[0] = racerPos[0] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						deadlines[1] = racerPos[1] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
					}
				}
				switch (script[distance + 1])
				{
				case 0:
					obstacles2[slot] = new Vector3(this, -190, 60, (script[distance + 3] & 0xff) << 20);
					break;

				case 1:
					obstacles2[slot] = new Vector3(this, 190, 60, (script[distance + 3] & 0xff) << 20);
					break;

				case 2:
					obstacles2[slot] = new Vector3(this, 0, 60, (script[distance + 3] & 0xff) << 20);
					break;
				}
				// Kind 7 becomes 13, and kinds 4 to 6 become 17 to 19 and are forced to the left
				// lane.
				if (enemyKinds[slot] < 8)
					if (enemyKinds[slot] >= 7)
						enemyKinds[slot] += 6;
					else if (enemyKinds[slot] >= 4)
					{
						enemyKinds[slot] += 13;
						obstacles2[slot].x = -190;
					}
				added = true;
				break;
			}

			// Rebuild the draw order, farthest first, across occupied slots only. Entries left
			// unused stay -1.
			if (added)
			{
				for (int j = 0; j < 4; j++)
					pedSlot[j] = -1;

				int sortedCount = 0;
				int depths[] = new int[4];
				for (int k = 0; k < 4; k++)
				{
					if (enemyKinds[k] == -1)
						continue;
					depths[sortedCount] = obstacles2[k].z >> 16;
					pedSlot[sortedCount] = (byte)k;
					sortedCount++;
				}

				// sort by depth, farthest first
				for (int a = 0; a < sortedCount; a++)
				{
					for (int b = a + 1; b < sortedCount; b++)
					{
						if (depths[a] < depths[b])
						{
							int tmpDepth = depths[a];
							depths[a] = depths[b];
							depths[b] = tmpDepth;
							byte tmpSlot = pedSlot[a];
							pedSlot[a] = pedSlot[b];
							pedSlot[b] = tmpSlot;
						}
					}

				}

			}
			distance += commandLengths[script[distance]];
			break;

		case 7:
			int repeat = 0;
			int repeatCount = script[distance + 1] & 0xff;
			// Skip past this command before recursing, or each nested call would read the same
			// repeat command again. Each forced call then runs the next command at once and also
			// repeats the timeline, camera and alert steps, so one repeat of n advances the script
			// by n further commands in a single frame.
			for (distance += commandLengths[script[distance]]; repeat < repeatCount; repeat++)
				updateTimeline(1);

			break;

		case 8:
			distance += commandLengths[script[distance]];
			break;
		}
    }

    private int readInt3(int i)
    {
        int value;
        // Reads four bytes big-endian from i, so i + 3 must lie inside dataBytes.
        return value = (dataBytes[i] & 0xff) << 24 | (dataBytes[i + 1] & 0xff) << 16 | (dataBytes[i + 2] & 0xff) << 8 | dataBytes[i + 3] & 0xff;
    }

    private static void sortAscending(int ai[])
    {
        for (int i = 0; i < ai.length; i++)
        {
            for (int k = i + 1; k < ai.length; k++)
            {
                if (ai[i] > ai[k])
                {
                    int tmp = ai[i];
                    ai[i] = ai[k];
                    ai[k] = tmp;
                }
            }

        }
    }

    private void buildItemImage(int index)
    {
        clearBuffer();
        banner = Image.createImage(100, 140);
        Graphics g = banner.getGraphics();
        drawGradientBox(g, 0, 0, 100, 140, 0, 30, 200);
        g.setFont(font2);
        drawCenteredText(g, labels[index / 6], 100 - font2.stringWidth(labels[index / 6]) >> 1, 3, packColor(255, 255, 0));
        if (index < 6)
        {
            int iconX = 100 - (atlas[1][6][2] + atlas[0][5][2]) >> 1;
            drawImageClipped(g, images[activeIcon + 1], iconX, 3 + lineHeight + 6, atlas[1][6][0], atlas[1][6][1],
                    atlas[1][6][2], atlas[1][6][3]);
            drawImageClipped(g, images[activeIcon], iconX + atlas[1][6][2], 3 + lineHeight + 6, atlas[0][5][0] + (index + 1) * atlas[0][5][2],
                    atlas[0][5][1], atlas[0][5][2], atlas[0][5][3]);
        } else
        {
            // Items from 6 upward show a location name instead of an icon.
            drawCenteredText(g, locationNames[(index + 2) - 6], 100 - font2.stringWidth(locationNames[(index + 2) - 6]) >> 1, 9 + lineHeight - 2 - 5, packColor(255, 255, 255));
        }
        // Each item stores five 4-byte values from byte 52 onward. For example, item 2 reads bytes
        // 92 to 111.
        int dataOffset = 0x34 + index * 4 * 5;
        int rowY = 3 + lineHeight + 6 + atlas[1][6][3] + 2;
        for (int row = 0; row < 5; row++)
        {
            int value = readInt3(dataOffset + (row << 2));
            drawImageClipped(g, images[activeIcon], 10, rowY + (5 + atlas[0][10][3]) * row, atlas[0][row + 10][0], atlas[0][row + 10][1],
                    atlas[0][row + 10][2], atlas[0][row + 10][3]);
            drawTime(g, images[activeIcon], 10 + atlas[0][row + 10][2] + 15, rowY + (5 + atlas[0][10][3]) * row + (atlas[0][10][3] - atlas[0][3][3] >> 1), value, 0x8fffffff);
        }

    }

    private void clearBuffer()
    {
        if (banner != null)
            banner = null;
    }

    private void drawBuffer(Graphics g)
    {
        if (banner == null)
            return;
        else
            drawImage(g, banner, screenWidth - banner.getWidth() >> 1, screenHeight - banner.getHeight() >> 1);
        return;
    }

    /**
     * Arms effect channel index with a zeroed scale and stamps it with the current clock.
     */
    private void setSlotBounds(int index, int value, int i2, int i3, int i4)
    {
        attackFlags[index] = 1;
        attackScales[index] = 0;
        effectStart[index] = value;
        effectMax[index] = i2;
        effectStep[index] = i3;
        effectLimit[index] = i4;
        effectStamp[index] = clock;
    }

    private byte aiMode[];
    private int speed[];
    private byte track[];
    private int trackLengths[];
    private int trackScales[];
    private int checkpoints[];
    private int trackCounts[];
    private int trackIndex[];
    private int checkpointCount;
    private int digitIndex[];
    private int effectIds[];
    private long effectTimes[][];
    private int effectIndex;
    private int effectCount;

    private byte activeCount;

    private int hintSlotA;
    private int hintSlotB;
    private int hintSlotC;
    private int hintSlotD;
    private int eventId;
    private long effectStamp[];
    private int effectMax[];
    private int effectStep[];
    private int effectLimit[];
    private byte busy;
    private int attackScales[];
    private int effectStart[];
    private int effectStep2;
    private int cooldown2;
    private int cameraX;
    private Image splashImage;
    private byte attackFlags[];


    public final void paint(Graphics g)
    {
        if (enabled)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 322);
            if (splashImage != null)
                g.drawImage(splashImage, 120, 160, 3);
            g.setColor(0);
            g.drawString("\u8DF3\u8FC7", 2, 318, 36);
            return;
        }
        if (finished2)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 322);
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString("-\u6682\u505C-", 120, 130, 17);
            // The line shows on even half-seconds only, so it blinks once per second.
            if (System.currentTimeMillis() / 500L % 2L == 0L)
                g.drawString("\u8FD4\u56DE\u6E38\u620F", 120, 160, 17);
            g.drawString("\u786E\u5B9A", (240 - screenWidth2) / 2, 318, 36);
            return;
        }
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(backBuffer, (240 - screenWidth2) / 2, (320 - screenHeight2) / 2 - 11, 20);
        g.setColor(0xff0000);
        g.setColor(0xffffff);
        g.drawString(storeName, (240 - screenWidth2) / 2, 318, 36);
        g.drawString(recordKey, (240 - screenWidth2) / 2 + screenHeight2, 318, 40);
    }

    private int cameraY;

    private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor)
    {
        // Moves y from the top of the line to the baseline, centred in the spare line height.
        y += baseline + (lineHeight - baseline >> 1);
        g.setColor(outlineColor);
        drawText(g, text, x, y - 1);
        drawText(g, text, x, y + 1);
        drawText(g, text, x - 1, y);
        drawText(g, text, x + 1, y);
        // The fill is drawn last so it covers the inside of the four offset copies.
        g.setColor(textColor);
        drawText(g, text, x, y);
    }

    private boolean enabled = true;

}
