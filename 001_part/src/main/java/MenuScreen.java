/*
 * Lays out, draws and navigates a menu described by a packed int table read from a resource. Each
 * entry carries a type, visibility and selectability bits, group start and end markers, a target
 * entry and a text id. Groups are runs of entries between those markers, and a static cursor
 * indexes the selected entry. paint finds the cursor's group, chooses which visible rows fit in
 * the window and draws them with a highlight and scroll arrows. handleKey acts on the selected
 * entry's type and moves the cursor with the scan helpers, while handleCommand arms link state
 * that paint and handleKey both read. loadMenuData must run before anything reads the table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {
    private GameState game;
    /**
     * Number of menu rows drawn at once, shared by every instance.
     */
    public static int visibleRows;
    /**
     * Scratch buffer; after layoutMenuItem, [0] and [1] hold the x and y used to draw a row.
     */
    public static short[] textPositions = new short[25];
    /**
     * Text of the row drawn just before, drawn again at its own slot when the highlight lands on
     * the next row; reset after each paint.
     */
    private String lastText;
    private int lastSelectable = 0;
    public int rowEntry = 0;
    /**
     * Level indexes kept locked even when progress would unlock them; -1 matches no level.
     */
    public static int[] lockedItems = {-1};
    // Entry layout: type in bits 26+, visible 0x1000000, selectable 0x2000000,
    // group end 0x400000, group start 0x800000, target in bits 8-15, text id in bits 0-7
    static int[] menuData;
    /**
     * Index into menuData of the selected entry.
     */
    static int cursor;
    /**
     * Entry that key 29 jumps to when the previous key was 2 or 29.
     */
    public int defaultItem;
    /**
     * Cursor before the last move; paint checks it for 0 when picking the link entry's label.
     */
    private int previousCursor;
    public boolean visible;
    /**
     * Armed by handleCommand. It changes the label of the entry with text 88 in paint, and makes
     * the type 11 action open a URL instead of clearing saved data.
     */
    private boolean pendingLink = false;
    private int minScroll;
    private int rowX;
    private int lastY;
    /**
     * First selectable entry of the cursor's group, recomputed on each paint; handleKey uses it to
     * number levels.
     */
    int groupStart;

    public MenuScreen(GameState game) {
        this.game = game;
    }

    public static void updateUnlockState() {
        // Entry i + 8 is switched for each i from 0 to 11. It is shown and selectable when i is at
        // most maxUnlockedLevel and not listed in lockedItems; for example, maxUnlockedLevel 2
        // sets both bits on entries 8 to 10 and clears them on 11 to 19.
        for (int i = 0; i <= 11; i++) {
            if (i <= GameState.maxUnlockedLevel) {
                boolean locked = false;

                for (int m = 0; m < lockedItems.length; m++) {
                    if (i == lockedItems[m]) {
                        locked = true;
                    }
                }

                if (locked == false) {
                    // 50331648 is 0x3000000, the visible and selectable bits together; the lock
                    // mask clears the same two bits.
                    menuData[i + 8] |= 50331648; //unlock
                    System.out.println(new StringBuffer().append("unlocking ").append(i).toString());
                } else {
                    menuData[i + 8] &= 0xfcffffff; //lock
                }
            } else {
                System.out.println(new StringBuffer().append("locking ").append(i).toString());
                menuData[i + 8] &= 0xfcffffff; //lock
            }
        }
    }

    public final void paint(Graphics g) {
        int type = 0;
        int prev;

        boolean moreRows = false;

        ((GameCanvas) game).paintBackground(g);

        // && binds tighter than ||, so the backdrop redraws whenever menuDirty is set, and
        // otherwise only for progress or a full redraw outside state 1.
        if (game.menuDirty
                || (game.progress > 0 || game.fullRedraw)
                && GameState.state != 1) {
            if (GameState.state != 102) {
                game.backgrounds[0].draw(g, 0, 0, Sprite.TRANS_NONE);
            }
            // The static menu graphic is drawn once loading progress is complete, and the animated
            // one while it is still running.
            if (game.progress == game.progressMax) {
                ((GameCanvas) game).drawSprite(g, game.menuSprites, 0, 0, 0, 0);
            }

            if (game.progress < game.progressMax) {
                ((GameCanvas) game).drawAnimatedSprite(g, game.menuSprites, 1025, 22, 0, 0, 0);
            }
            game.menuDirty = false;
        }

        rowEntry = cursor;
        lastSelectable = rowEntry;
        int lastVisible = rowEntry;
        int scan = rowEntry;

        groupStart = cursor;

        // Repeats scanBackward until it stops moving. Each call steps back one selectable entry
        // without leaving the group, so groupStart ends at the group's first selectable entry; for
        // example, cursor 12 with selectable 9 to 12 and a non-selectable start at 8 settles on 9.
        do {
            prev = groupStart;
            groupStart = scanBackward(groupStart, 0x2000000);
        } while (prev != groupStart);

        if (game.fullRedraw) {
            game.fullRedraw = false;
        }

        // Walks from the cursor to the entry flagged as group end, inclusive, recording the last
        // visible and last selectable entries on the way.
        do {
            if ((menuData[scan] & 0x1000000) != 0) {
                lastVisible = scan;
            }

            if ((menuData[scan] & 0x2000000) != 0) {
                lastSelectable = scan;
            }

            if ((menuData[scan] & 0x400000) != 0) {
                break;
            }
        } while (++scan != 0);

        minScroll = game.scrollLimit < minScroll ? game.scrollLimit : minScroll;
        rowX = textPositions[0];

        g.setColor(0, 0, 255);
        // Picks the first row so the cursor stays in the window; e.g. groupStart 8, cursor 14,
        // visibleRows 5 gives 10.
        rowEntry = cursor - groupStart >= visibleRows ? (cursor - groupStart - visibleRows + 1) + groupStart : groupStart;

        // Moves the window start back one entry for each non-selectable entry inside it; the bound
        // uses rowEntry, so each decrement also shortens the range still checked.
        for (int k = rowEntry; k < (rowEntry + visibleRows) && k < menuData.length; k++) {
            if ((menuData[k] & 0x2000000) == 0 && k < (rowEntry + visibleRows)) {
                rowEntry--;
            }
        }

        // Backs up to a visible entry so the first drawn row is a real one; entry 0 stops the
        // walk.
        while ((menuData[rowEntry] & 0x1000000) == 0 && rowEntry > 0) {
            rowEntry--;
        }

        // Keeps the window from running past the last selectable entry; for example,
        // lastSelectable 19 and visibleRows 5 give 14.
        if (rowEntry + (visibleRows - 1) > lastSelectable) {
            rowEntry = lastSelectable - visibleRows;
        }

        // The group's first selectable entry is the lowest start allowed.
        if (rowEntry < groupStart) {
            rowEntry = groupStart;
        }

        int row = 0;
        if (visible) {
            // Up arrow, centred at x 120 a line and a half below the y left in textPositions by
            // the previous layout; shown unless the cursor is on the first selectable entry.
            if (cursor != groupStart) {
                ((GameCanvas) game).drawSprite(g, game.menuSprites, 2, 120, textPositions[1] + GameState.lineHeight
                        + (GameState.lineHeight >> 1), 0);
            }
            do {
                int item = menuData[rowEntry];
                // An arithmetic shift of the top six bits gives the entry type.
                type = item >> 26;

                if ((item & 0x1000000) != 0) {
                    int textId = item & 0xff;
                    // In more-games mode, text 38 is shown as text 70.
                    if (game.moreGamesMode && textId == 38) {
                        textId = 70;
                    }
                    String str = ((GameCanvas) game).getString(textId);
                    switch (type) {
                        case 1:
                            // Toggle entries append the on or off string, then fall through to the
                            // common row drawing.
                            str = new StringBuffer().append(str).append(" ").append(GameState.soundOn ? ((GameCanvas) game).getString(99) : ((GameCanvas) game).getString(100)).toString();
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            // Rows beyond the window are not drawn, although the loop still
                            // advances to lastVisible.
                            if (row < visibleRows) {
                                // Layout rows for entries start at 1; slot 0 is the one type 7
                                // draws into.
                                game.layoutMenuItem(0, 0, 0, textPositions, true, row + 1);
                                lastY = textPositions[1];
                                rowX = textPositions[0];
                                // The highlight is drawn under the selected row, then the previous
                                // row's text is drawn again at its own slot.
                                if (rowEntry == cursor) {
                                    ((GameCanvas) game).drawSprite(g, game.menuSprites, 1, 0, lastY, 0);
                                    if (lastText != null && cursor != groupStart) {
                                        game.layoutMenuItem(0, 0, 0, textPositions, true, row);
                                        ((GameCanvas) game).drawText(g, lastText, textPositions[0], textPositions[1], 20);
                                    }
                                }

                                ((GameCanvas) game).drawText(g, str, rowX, lastY, 20);
                                ((GameCanvas) game).setTextStyle(game.textStyle);
                                lastText = str;
                            }
                            break;
                        case 7:
                            // With a link armed, the entry with text 88 takes the custom label if
                            // one is set. In more-games mode with a secondary URL, it instead
                            // shows text 69 when the previous cursor was entry 0, else text 5.
                            if (textId == 88 && pendingLink && game.customLabel != null && game.customLabel.length() > 0) {
                                str = game.customLabel;
                            }
                            if (textId == 88 && pendingLink) {
                                if (game.moreGamesMode && game.secondaryUrl.length() > 0) {
                                    if (previousCursor == 0) {
                                        str = ((GameCanvas) game).getString(69);
                                    } else {
                                        str = ((GameCanvas) game).getString(5);
                                    }
                                }
                            } else {
                                game.layoutMenuItem(0, 0, 0, textPositions, true, 0);
                                ((GameCanvas) game).drawText(g, str, textPositions[0], textPositions[1], 17);
                            }
                            // Anchor 17 is HCENTER | TOP, in layout slot 0.
                            game.layoutMenuItem(0, 0, 0, textPositions, true, 0);
                            ((GameCanvas) game).drawText(g, str, textPositions[0], textPositions[1], 17);
                            break;
                        default:
                            break;
                    }
                }

                // Stops after the last visible entry of the group; otherwise advances to the next
                // visible entry, which scanForward finds without crossing the group end.
                moreRows = rowEntry < lastVisible;

                if (moreRows) {
                    rowEntry = scanForward(rowEntry, 0x1000000);
                }

                row++;
            } while (moreRows);

            // Down arrow below the last drawn row while selectable entries remain below the
            // cursor; lastY 0 means no row has been laid out yet.
            if (cursor < lastSelectable && lastY != 0) {
                ((GameCanvas) game).drawSprite(g, game.menuSprites, 3, 120, lastY + GameState.lineHeight
                        + (GameState.lineHeight >> 1), 0);
            }
            // Cleared so the next paint does not draw stale text above its first highlighted row.
            lastText = null;
        }
    }

    public final void resetMenu() {
        ((GameCanvas) game).setIcon(0, 1025, 0);
        ((GameCanvas) game).setIcon(1, 1025, 7);
        ((GameCanvas) game).setIcon(2, 1025, 3);
        ((GameCanvas) game).setIcon(3, 1025, 4);
        ((GameCanvas) game).setIconDelay(2, 1000);
        ((GameCanvas) game).setIconDelay(3, 1000);
        visible = false;
    }

    public final void loadMenuData() {
        // Decodes the resource as big-endian 32-bit entries, dropping trailing bytes beyond a
        // multiple of four. For example, bytes 07 00 08 26 give 0x07000826: type 1, visible and
        // selectable, target 8, text 38.
        byte[] data= ((GameCanvas) game).readResource(12290);
        menuData = new int[data.length >> 2];
        System.out.println(new StringBuffer().append("MENU IS   -------- ").append(menuData.length).toString());
        int i = menuData.length;
        while (--i >= 0) {
            int index = i << 2;
            menuData[i] = ((data[index] & 0xff) << 24) + ((data[index + 1] & 0xff) << 16) + ((data[index + 2] & 0xff) << 8) + (data[index + 3] & 0xff);
        }
    }

    private static int scanForward(int index, int mask) {
        // Returns the next entry after index that matches mask, never stepping past the group-end
        // entry, though that entry itself is returned if it matches. If nothing matches, index
        // comes back unchanged, which callers compare against to detect no move.
        int oldindex = index;

        while (index < menuData.length && (menuData[index] & 0x400000) == 0) {
            if ((menuData[++index] & mask) != 0) {
                return index;
            }

            if ((menuData[index] & 0x400000) != 0) {
                return oldindex;
            }
        }

        return oldindex;
    }

    private static int scanBackward(int index, int mask) {
        // Steps back from index to the previous entry matching mask, without stepping past an
        // entry flagged as group start. When that start entry does not match, the last match
        // found, or index itself, is returned; an index already on a matching group start comes
        // back unchanged.
        int oldindex = index;

        do {
            if ((menuData[index] & 0x800000) == 0 && (menuData[--index] & mask) != 0) {
                oldindex = index;
            }

            if ((menuData[index] & 0x800000) != 0 && (menuData[index] & mask) == 0) {
                return oldindex;
            }
        } while ((menuData[index] & mask) == 0);

        return oldindex;
    }

    public final void handleKey(int key) {
        // Runs the selected entry's action, then arrow handling and the skip-level shortcut, and
        // finally moves the cursor to newsel. Keys 8 and 27 both act as select for every type;
        // newsel starts at the cursor, so leaving it untouched means no move.
        int newsel = cursor;
        int item = menuData[cursor];
        int type = item >> 26;
        // Target entry from bits 8-15: type 0 entries jump there, and types 10 and 11 return
        // there.
        int newgroup = (item >> 8) & 0xff;

        switch (type) {
            case 0:
                if (key == 8
                        || key == 27) {
                    // With no level unlocked beyond the first, opening group 8 starts level 0 at
                    // once instead of showing the list.
                    if (newgroup == 8
                            && GameState.maxUnlockedLevel == 0) {
                        GameState.currentLevel = 0;
                        game.levelId = GameState.levelIds[0];
                        game.startTransition(GameState.defaultTransition, GameState.defaultTransition, 80, 80);
                        GameState.state = 1;

                        game.initLevel();
                        game.soundManager.stopCurrent();

                        game.inMenu = false;
                        game.firstStart = true;
                    } else {
                        newsel = newgroup;
                    }
                }
                break;
            case 1: // toggle
                if (key == 8
                        || key == 27) {
                    game.soundManager.setEnabled(!game.soundManager.isEnabled());
                    GameState.soundOn = game.soundManager.isEnabled();
                    if (GameState.state == 80) {
                        game.refreshMenu(0, 0);
                    } else {
                        game.refreshMenu(0, 1);
                    }
                }
                break;
            case 3:
                if (key == 8
                        || key == 27) {
                    if (GameState.state == 102) {
                        game.returnToGame = true;
                    }
                    game.helpMode = false;
                    game.showTextScreen = true;
                    game.startTransition(GameState.defaultTransition, GameState.defaultTransition, 80, 80);
                }
                break;
            case 4:
                if (key == 8
                        || key == 27) {
                    game.helpMode = true;
                    game.showTextScreen = true;
                    game.startTransition(GameState.defaultTransition, GameState.defaultTransition, 80, 80);
                }
                break;
            case 5: // level select
                if (key == 8
                        || key == 27) {
                    // The level number is the offset from the group's first selectable entry; for
                    // example, cursor 11 with groupStart 8 picks level 3 and levelIds[3].
                    GameState.currentLevel = cursor - groupStart;
                    game.resumeGame = false;
                    game.levelId = GameState.levelIds[GameState.currentLevel];
                    game.startTransition(GameState.defaultTransition, GameState.defaultTransition, 80, 80);
                    GameState.state = 1;
                    game.inMenu = false;
                    game.initLevel();
                    game.startLevel();
                }
                break;
            case 8:
                if (key == 8
                        || key == 27) {
                    game.closeTextBox();
                }
                // Key 29 writes cursor directly, but the final step still compares cursor with
                // newsel and can set it back.
                if (key == 29) {
                    cursor = 29;
                }
                break;
            case 9:
                if (key == 8
                        || key == 27) {
                    game.setRunning(false);
                    GameState.state = game.previousState;
                    game.resumed = true;
                    game.refreshMenu(0, 1);
                }
                break;
            case 10:
                if (key == 8
                        || key == 27) {
                    game.startTransition(GameState.defaultTransition, GameState.defaultTransition, 80, 80);
                    if (game.moreGamesMode) {
                        newsel = newgroup;
                    }
                }
                break;
            case 11: // platform request
                if (key == 8
                        || key == 27
                        || key == 29) {
                    // Key 29 skips the action and only returns to the target. With a link armed,
                    // the URL chosen through handleCommand is opened; otherwise 12 zero bytes
                    // overwrite record 2 and record 1 is reset and reloaded.
                    if (key != 29) {
                        if (pendingLink) {
                            System.out.println(new StringBuffer().append("platformRequest ").append(game.primaryUrl).append(" ").append(game.secondaryUrl).toString());
                            if (GameState.useSecondaryUrl) {
                                ((GameCanvas) game).openUrl(game.secondaryUrl);
                            } else {
                                ((GameCanvas) game).openUrl(game.primaryUrl);
                            }
                        } else {
                            GameCanvas.writeRecord(2, new byte[12]);
                            game.resetRecord(1);
                            game.loadRecord(1);
                        }
                    }
                    newsel = newgroup;
                    // After a link, the cursor goes to entry 0 and the link is disarmed.
                    if (pendingLink) {
                        newsel = 0;
                        pendingLink = false;
                    }
                }
                break;
            default:
                break;
        }

        // Any key, even one with no effect, forces the backdrop to redraw on the next paint.
        if (key != 0) {
            game.menuDirty = true;
        }

        // Up moves one selectable entry back within the group; at the top, scanBackward returns
        // newsel unchanged.
        if (key == 1) {
            int oldsel = newsel;
            newsel = scanBackward(newsel, 0x2000000);

            int hidden = 0;
            int menuindex = newsel;
            int j;

            // Each pass calls scanBackward on groupStart, so this ends after at most two passes,
            // with menuindex one selectable step before groupStart, or groupStart itself when it
            // is already the first.
            do {
                j = menuindex;
                menuindex = scanBackward(groupStart, 0x2000000);
            } while (j != menuindex);

            if (newsel != oldsel) {
                // Counts entries without the visible bit from there to the new selection; each one
                // widens the range in which icon 1 is switched.
                for (int k = menuindex; k < newsel && k < menuData.length; k++) {
                    if ((menuData[k] & 0x1000000) == 0) {
                        hidden++;
                    }
                }

                // For example, groupStart 8, visibleRows 5 and one hidden entry switch icon 1 to
                // frame 8 for selections up to entry 12.
                if (newsel - groupStart < (visibleRows - 1) + hidden) {
                    ((GameCanvas) game).setIcon(1, 1025, 8);
                }
                ((GameCanvas) game).setIcon(2, 1025, 3);
            }
        }

        // Down mirrors up with scanForward: a limit of visibleRows + hidden, frame 9 for icon 1,
        // and icon 3 set to frame 4.
        if (key == 6) {
            int oldsel = newsel;
            int menuindex = newsel = scanForward(newsel, 0x2000000);
            int hidden = 0;
            int j;
            do {
                j = menuindex;
                menuindex = scanBackward(groupStart, 0x2000000);
            } while (j != menuindex);

            if (newsel != oldsel) {
                int k = menuindex;
                while (k < newsel && k < menuData.length) {
                    if ((menuData[k] & 0x1000000) == 0) {
                        hidden++;
                    }
                    k++;
                }

                if (newsel - groupStart < visibleRows + hidden) {
                    ((GameCanvas) game).setIcon(1, 1025, 9);
                }
                ((GameCanvas) game).setIcon(3, 1025, 4);

            }
        }

        // Skip-level shortcut: advances the cursor, level and level id, raises maxUnlockedLevel if
        // needed, and starts the level straight away.
        if (game.skipLevel) {
            cursor++;
            GameState.currentLevel++;
            if (GameState.currentLevel > GameState.maxUnlockedLevel) {
                GameState.maxUnlockedLevel = GameState.currentLevel;
            }
            game.levelId++;
            GameState.state = 1;
            game.levelChanged = true;
            game.inMenu = false;
            game.startLevel();
        }
        // Key 29 outside type 11 goes to defaultItem after key 2 or 29, and to entry 25 after key
        // 1; otherwise newsel is kept.
        if (key == 29 && type != 11) {
            if (GameState.lastKey == 2
                    || GameState.lastKey == 29) {
                newsel = defaultItem;
            } else if (GameState.lastKey == 1) {
                newsel = 25;
            }
        } else if (key == 27 && type == 0) {
            if (GameState.heldKey == 0) {
                if (newgroup != 8
                        || GameState.currentLevel != 0) {
                    newsel = newgroup;
                }
            }
        }

        // If the landing entry is not selectable, the cursor moves on to the next selectable one
        // in the group; when none exists, scanForward leaves it where it landed.
        if (cursor != newsel) {
            previousCursor = cursor;
            cursor = newsel;

            if ((menuData[cursor] & 0x2000000) == 0) {
                cursor = scanForward(newsel, 0x2000000);
            }
            ((GameCanvas) game).onSelectionChanged();
        }
    }

    public final void handleCommand(int command) {
        // Only commands 8 and 27 count. On an entry with text 5 it arms the link for the secondary
        // URL, and on text 69 for the primary one; the next type 11 action opens it, and paint
        // relabels entry 88 meanwhile.
        if (command != 8
                && command != 27) {
            return;
        }

        int item = menuData[cursor];
        game.menuDirty = true;
        switch (item & 0xff) {
            case 5:
                GameState.useSecondaryUrl = true;
                pendingLink = true;
                break;
            case 69:
                GameState.useSecondaryUrl = false;
                pendingLink = true;
                break;
        }
    }
}
