/*
 * Models one cell of a 7 x 9 flow board and moves a flow through it in five 4-pixel steps. The
 * constructor copies the cell's geometry from PIECE_TABLE. startMove arms a piece; update then
 * advances it on GameScreen.tick, turns the flow at the centre step and, at step 5, hands it to
 * the neighbour chosen by resolveNext and canEnter. draw renders the filled part from progress,
 * pushDir and entryDir. All pieces share static GameScreen state (board, tick, score, and the
 * levelWon, levelLost and leaking flags), so update is what ends a level.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a single sliding {@link GameScreen} board piece.
 *
 * Each piece stores its grid position and geometry plus its idle/moving
 * state for the current movement animation.
 */
public final class BoardPiece {
    /** Piece geometry table: {category, openSides, oneWay, ticksPerStep, imageIndex + 128}. */
    public static final int[][] PIECE_TABLE = {
        {1,12,0,3,128},
        {1, 3,0,3,129},
        {2, 6,0,3,133},
        {2, 5,0,3,132},
        {2,10,0,3,131},
        {2, 9,0,3,130},
        {1,12,1,3,134},
        {1,12,-1,3,135},
        {1, 3,1,3,136},
        {1, 3,-1,3,137},
        {4,15,0,3,138},
        {1,12,0,6,139},
        {1, 3,0,6,140},
        {32, 7,0,3,141},
        {32,11,0,3,142},
        {32,13,0,3,144},
        {32,14,0,3,143},
        {1,12,0,3,145},
        {1, 3,0,3,146},
        {8, 1,-1,3,147},
        {8, 2, 1,3,148},
        {8, 8, 1,3,150},
        {8, 4,-1,3,149},
        {16,2,-1,3,151},
        {16,1, 1,3,152},
        {16,4, 1,3,154},
        {16,8,-1,3,153}

    };
    /**
     * Each group lists kinds whose openSides include those of the group's first kind: 0, 6, 11 and
     * 17 all have 12, and 13 (7) and 16 (14) both contain kind 2's 6. Groups 6 and 7 differ only
     * in the one-way kind.
     */
    public static final byte[] PIECE_GROUP_6 = {0,6,11,17};
    public static final byte[] PIECE_GROUP_7 = {0,7,11,17};
    public static final byte[] PIECE_GROUP_8 = {1,8,12,18};
    public static final byte[] PIECE_GROUP_9 = {1,9,12,18};
    public static final byte[] PIECE_GROUP_2 = {2,13,16};
    public static final byte[] PIECE_GROUP_3 = {3,13,15};
    public static final byte[] PIECE_GROUP_4 = {4,14,16};
    public static final byte[] PIECE_GROUP_5 = {5,14,15};

    /** Piece category (movement/interaction type). */
    public int category;
    /** Bitmask of open sides for this piece. */
    public int openSides;
    /** 0 lets the flow in either way; 1 or -1 is the only dx or dy it may enter with. */
    public int oneWay;
    /** Animation step size in pixels per transition unit. */
    public int step;
    /** Ticks per animation step, used by {@link #update(boolean)}. */
    public int ticksPerStep;
    /** Column index on board. */
    public int col;
    /** Row index on board. */
    public int row;
    /** Index into {@link GameScreen#pieceIcons} for this piece's base image. */
    public int imageIndex;

    /**
     * Animation state: true when at rest on the board. Cleared by
     * {@link #startMove(BoardPiece, int)}. */
    public boolean idle = true;
    /**
     * Animation state: true while the flow is moving through this piece.
     * Set in {@link #startMove(BoardPiece, int)}, cleared in {@link #update(boolean)}.
     */
    public boolean moving = false;
    /** Direction flag handed on to the next piece (1, 2, 4 or 8). */
    public int entryDir = 0;
    /** Direction flag this move was started with (1, 2, 4 or 8). */
    public int pushDir = 0;

    /**
     * Step counter of the current move (0 to 5). */
    public int progress = 0;
    /** Pixel offset accumulated while moving. */
    public int offsetX;
    /** Pixel offset accumulated while moving. */
    public int offsetY;
    /** X-axis move direction: 1=right, −1=left, 0=none. */
    public int dirX;
    /** Y-axis move direction: 1=down,  −1=up,   0=none. */
    public int dirY;
    /** Direction remembered by junction and crossing pieces. */
    public int heldDir = 0;
    /** Second direction remembered by crossing pieces. */
    public int heldDirAlt = 0;
    /** Piece type index into {@link #PIECE_TABLE}. */
    public int kind;
    /**
     * Constructs a board piece of given {@code kind} at grid position
     * ({@code col}, {@code row}).
     *
     * @param kind  piece type index into {@link #PIECE_TABLE}
     * @param col   initial column index
     * @param row   initial row index
     */
    public BoardPiece(int kind, int col, int row) {
        // Any kind outside 0 to 26 fails on the table lookup with ArrayIndexOutOfBoundsException.
        // For kind 2, imageIndex is 133 - 128 = 5.
        this.kind      = kind;
        category       = PIECE_TABLE[this.kind][0];
        openSides      = PIECE_TABLE[this.kind][1];
        oneWay         = PIECE_TABLE[this.kind][2];
        // step is fixed at 4, so five steps (progress 0 to 5) cover exactly the 20 px cell that
        // draw lays out with col * 20.
        step           = 4;
        ticksPerStep   = PIECE_TABLE[this.kind][3];
        imageIndex     = PIECE_TABLE[this.kind][4] - 128;

        this.col  = col;
        this.row  = row;
    }

    // ── Rendering helpers ──────────────────────────────────────────────────────

    /** Draws the track and the moving head of the flow while the piece is mid-transition. */
    private void drawMovingOverlay(Graphics g, int x, int y, int w, int h, int direction) {
        drawTrack(g, x, y, w, h, direction);
        // Alternates 0 and 1 every two ticks, picking one of two head frames per direction.
        int frame = (GameScreen.tick >> 1) % 2;
        // Category 16 (kinds 23 to 26) draws an animated image one cell beyond its centre in the
        // move direction. af cycles 0 to 3 every two ticks; image bases are 12 for right, 8 for
        // left, 4 for down and 0 for up.
        if (category == 16) {
            int cx = col * 20 + 10, cy = row * 20 + 10;
            int af = (GameScreen.tick >> 1) % 4;
            int img = -1, ox = 0, oy = 0;
            if (dirX > 0) { img = 12 + af; ox = cx + 20; oy = cy; }
            else if (dirX < 0) { img = 8 + af; ox = cx - 20; oy = cy; }
            else if (dirY > 0) { img = 4 + af; ox = cx; oy = cy + 20; }
            else if (dirY < 0) { img = af; ox = cx; oy = cy - 20; }
            if (img != -1) {
                g.drawImage(GameScreen.leakImages[img], ox, oy, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (moving) {
            // && binds tighter than ||, so kinds 17 and 18 show the head only at progress 0, 1 or
            // 5; in between, their decor frames from drawTrack stand in for it.
            if (progress <= 1 || progress >= 5 || kind != 17 && kind != 18) {
                if (dirX > 0) {
                    // The head sits just past the growing track: right of x + w or below y + h, or
                    // one step before x or y for left and up.
                    g.drawImage(GameScreen.pieceFrames[4 + frame], x + w, y, Graphics.TOP | Graphics.LEFT);
                } else if (dirX < 0) {
                    g.drawImage(GameScreen.pieceFrames[6 + frame], x - step, y, Graphics.TOP | Graphics.LEFT);
                } else if (dirY > 0) {
                    g.drawImage(GameScreen.pieceFrames[8 + frame], x, y + h, Graphics.TOP | Graphics.LEFT);
                } else if (dirY < 0) {
                    g.drawImage(GameScreen.pieceFrames[10 + frame], x, y - step, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Draws the visual movement track for the given drawing direction. */
    private void drawTrack(Graphics g, int x, int y, int w, int h, int direction) {
        // Category 16 ends the path and draws no track of its own.
        if (category == 16) {
            return;
        }
        // Kind 17 lays up to five decor frames 4 px apart. Rightward, frame i goes at col * 20 +
        // 4i. Leftward, the post-increment shifts x by one step, so at progress 2 frames 4, 3 and
        // 2 land 16, 12 and 8 px from the cell's left edge.
        if (kind == 17) {
            // The clamp keeps both i and 4 - i inside 0 to 4, since progress reaches 5.
            int maxFrame = (progress > 4) ? 4 : progress, i = 0;
            if (dirX > 0) {
                while (i <= maxFrame) {
                    g.drawImage(GameScreen.decorImagesA[i], col * 20 + step * i, row * 20, 20);
                    i++;
                }
            } else {
                while (i <= maxFrame) {
                    g.drawImage(GameScreen.decorImagesA[(4 - i++)],
                                (col + 1) * 20 - step * i,
                                row * 20, 20);
                }
            }
        } else if (kind == 18) {
            // Kind 18 is the vertical form: downward uses the frames in reverse (4 - i) from the
            // top edge, upward uses them in order from the bottom edge.
            int maxFrame = (progress > 4) ? 4 : progress, i = 0;
            if (dirY > 0) {
                while (i <= maxFrame) {
                    g.drawImage(GameScreen.decorImagesB[(4 - i)], col * 20,
                                row * 20 + step * i, 20);
                    i++;
                }
            } else {
                while (i <= maxFrame) {
                    g.drawImage(GameScreen.decorImagesB[i++], col * 20,
                                (row + 1) * 20 - step * i, 20);
                }
            }
        } else if (direction == 0) {
            // A 4 px band with a 2 px line one pixel inside it. Drawing anchor 20 elsewhere is
            // Graphics.TOP | Graphics.LEFT.
            g.setColor(50425);
            g.fillRect(x, y, w, 4);
            g.setColor(2067162);
            g.fillRect(x, y + 1, w, 2);
            // Pieces of 6 ticks a step add one overlay per step past 1, 4 px apart, laid from the side the
            // flow came in by.
            if (ticksPerStep == 6) {
                // Only kinds 11 and 12 have 6 ticks a step. Rightward at progress 4, frames 16, 17
                // and 18 go at +4, +8 and +12 px.
                if (dirX > 0) {
                    int bx = col * 20;
                    int by = row * 20;
                    if (progress > 1) {
                        g.drawImage(GameScreen.pieceFrames[16], bx + 4, by, 20);
                    }
                    if (progress > 2) {
                        g.drawImage(GameScreen.pieceFrames[17], bx + 8, by, 20);
                    }
                    if (progress > 3) {
                        g.drawImage(GameScreen.pieceFrames[18], bx + 12, by, 20);
                    }
                } else {
                    // Leftward mirrors this from the cell's right edge in reverse frame order,
                    // e.g. frame 18 at 8 px in.
                    int bx = (col + 1) * 20;
                    int by = row * 20;
                    if (progress > 1) {
                        g.drawImage(GameScreen.pieceFrames[18], bx - 8, by, 20);
                    }
                    if (progress > 2) {
                        g.drawImage(GameScreen.pieceFrames[17], bx - 12, by, 20);
                    }
                    if (progress > 3) {
                        g.drawImage(GameScreen.pieceFrames[16], bx - 16, by, 20);
                    }
                }
            }
        } else {
            // Vertical track, the same band turned 90 degrees.
            g.setColor(50425);
            g.fillRect(x, y, 4, h);
            g.setColor(2067162);
            g.fillRect(x + 1, y, 2, h);
            // Same overlay scheme as the horizontal case, using frames 19 to 21 along y.
            if (ticksPerStep == 6) {
                if (dirY > 0) {
                    int bx = col * 20;
                    int by = row * 20;
                    if (progress > 1) {
                        g.drawImage(GameScreen.pieceFrames[19], bx, by + 4, 20);
                    }
                    if (progress > 2) {
                        g.drawImage(GameScreen.pieceFrames[20], bx, by + 8, 20);
                    }
                    if (progress > 3) {
                        g.drawImage(GameScreen.pieceFrames[21], bx, by + 12, 20);
                    }
                } else {
                    int bx = col * 20;
                    int by = (row + 1) * 20;
                    if (progress > 1) {
                        g.drawImage(GameScreen.pieceFrames[21], bx, by - 8, 20);
                    }
                    if (progress > 2) {
                        g.drawImage(GameScreen.pieceFrames[20], bx, by - 12, 20);
                    }
                    if (progress > 3) {
                        g.drawImage(GameScreen.pieceFrames[19], bx, by - 16, 20);
                    }
                }
            }
        }
    }

    /** Draws the piece and, while it is not idle, the flow passing through it. */
    public final void draw(Graphics g) {
        // The base image is drawn every frame; everything after it shows the flow and is skipped
        // while the piece is idle.
        int x = col * 20, y = row * 20;
        g.drawImage(GameScreen.pieceIcons[imageIndex], x, y, 20);
        if (idle) return;
        
        g.setColor(2067162);
        // Incoming half: a 4 px track grows progress * step from the entry side. pushDir 1 grows
        // down from the top edge, 2 up from the bottom, 4 from the left and 8 from the right. For
        // example, pushDir 2 at progress 2 draws from y + 12 with height 8.
        if (progress < 3) {
            switch (pushDir) {
                case 1:  drawMovingOverlay(g, x + 8, y,            4, progress * step, 1); break;
                case 2:  drawMovingOverlay(g, x + 8, y + 20 - progress * step, 4, progress * step, 1); break;
                case 4:  drawMovingOverlay(g, x, y + 8,            progress * step, 4, 0); break;
                case 8:  drawMovingOverlay(g, x + 20 - progress * step, y + 8, progress * step, 4, 0); break;
            }
        } else {
            // From progress 3 the incoming half is fixed at 8 px. The centre square and the
            // outgoing half are added after it.
            switch (pushDir) {
                case 1:  drawTrack(g, x + 8, y,            4, 2 * step, 1); break;
                case 2:  drawTrack(g, x + 8, y + 20 - 2*step, 4, 2 * step, 1); break;
                case 4:  drawTrack(g, x,     y + 8,            2 * step, 4, 0); break;
                case 8:  drawTrack(g, x + 20 - 2*step, y + 8, 2 * step, 4, 0); break;
            }
            if (progress >= 3) {
                switch (kind) {
                    // Centre 4 x 4 square at offset (8, 8). Straights continue their own axis;
                    // corners (kinds 2-5) use pieceFrames 0-3 with one-pixel nudges.
                    case 0: case 6: case 7:
                        drawTrack(g, x + 2*step, y + 2*step, step, step, 0); break;
                    case 1: case 8: case 9:
                        drawTrack(g, x + 2*step, y + 2*step, step, step, 1); break;
                    case 2:
                        g.drawImage(GameScreen.pieceFrames[kind - 2], x + 2*step-1, y + 2*step, 20); break;
                    case 3:
                        g.drawImage(GameScreen.pieceFrames[kind - 2], x + 2*step-1, y + 2*step-1, 20); break;
                    case 4:
                        g.drawImage(GameScreen.pieceFrames[kind - 2], x + 2*step, y + 2*step, 20); break;
                    case 5:
                        g.drawImage(GameScreen.pieceFrames[kind - 2], x + 2*step, y + 2*step-1, 20); break;
                    case 10:
                        if (dirX != 0) drawTrack(g, x + 2*step, y + 2*step, step, step, 0);
                        else           drawTrack(g, x + 2*step, y + 2*step, step, step, 1);
                        break;
                    // Junction kinds 13 to 16 choose a corner frame or a straight from the exit
                    // update picked. If the exit is horizontal, heldDir (the incoming pushDir)
                    // picks the corner. Otherwise entryDir, compared with heldDir, separates a
                    // turn from a straight pass.
                    case 13:
                        if (dirX != 0) {
                            if (heldDir == 2) g.drawImage(GameScreen.pieceFrames[0], x + 2*step-1, y + 2*step, 20);
                            if (heldDir == 1) g.drawImage(GameScreen.pieceFrames[1], x + 2*step-1, y + 2*step-1, 20);
                        } else if (entryDir == 1 && heldDir != 1) g.drawImage(GameScreen.pieceFrames[0], x + 2*step-1, y + 2*step, 20);
                        else if (entryDir == 2 && heldDir != 2) g.drawImage(GameScreen.pieceFrames[1], x + 2*step-1, y + 2*step-1, 20);
                        else                                     drawTrack(g, x + 2*step, y + 2*step, step, step, 1);
                        break;
                    case 14:
                        if (dirX != 0) {
                            if (heldDir == 2) g.drawImage(GameScreen.pieceFrames[2], x + 2*step, y + 2*step, 20);
                            else if (heldDir == 1) g.drawImage(GameScreen.pieceFrames[3], x + 2*step, y + 2*step-1, 20);
                        } else if (entryDir == 1 && heldDir != 1) g.drawImage(GameScreen.pieceFrames[2], x + 2*step, y + 2*step, 20);
                        else if (entryDir == 2 && heldDir != 2) g.drawImage(GameScreen.pieceFrames[3], x + 2*step, y + 2*step-1, 20);
                        else                                     drawTrack(g, x + 2*step, y + 2*step, step, step, 1);
                        break;
                    case 15:
                        if (dirY != 0) {
                            if (heldDir == 8) g.drawImage(GameScreen.pieceFrames[3], x + 2*step, y + 2*step-1, 20);
                            else if (heldDir == 4) g.drawImage(GameScreen.pieceFrames[1], x + 2*step-1, y + 2*step-1, 20);
                        } else if (entryDir == 4 && heldDir != 4) g.drawImage(GameScreen.pieceFrames[3], x + 2*step, y + 2*step-1, 20);
                        else if (entryDir == 8 && heldDir != 8) g.drawImage(GameScreen.pieceFrames[1], x + 2*step-1, y + 2*step-1, 20);
                        else                                     drawTrack(g, x + 2*step, y + 2*step, step, step, 0);
                        break;
                    case 16:
                        if (dirY != 0) {
                            if (heldDir == 8) g.drawImage(GameScreen.pieceFrames[2], x + 2*step, y + 2*step, 20);
                            else if (heldDir == 4) g.drawImage(GameScreen.pieceFrames[0], x + 2*step-1, y + 2*step, 20);
                        } else if (entryDir == 4 && heldDir != 4) g.drawImage(GameScreen.pieceFrames[2], x + 2*step, y + 2*step, 20);
                        else if (entryDir == 8 && heldDir != 8) g.drawImage(GameScreen.pieceFrames[0], x + 2*step-1, y + 2*step, 20);
                        else                                     drawTrack(g, x + 2*step, y + 2*step, step, step, 0);
                        break;
                }
            }
            // Outgoing half from the centre along the exit direction that update stored in
            // entryDir. Down (1) starts at y + 12 with height (progress - 3) * 4: 4 px at progress
            // 4, 8 at 5. Up (2) uses progress * step >> 1: height 8 from y at progress 4, 10 from
            // y - 2 at 5.
            if (progress > 3) {
                switch (entryDir) {
                    case 1:  drawMovingOverlay(g, x + 8, y + 3*step, 4, (progress-3) * step, 1); break;
                    case 2:  drawMovingOverlay(g, x + 8, y + 2*step - (progress*step>>1), 4, (progress*step>>1), 1); break;
                    case 4:  drawMovingOverlay(g, x + 3*step, y + 8, (progress-3) * step, 4, 0); break;
                    case 8:  drawMovingOverlay(g, x - (progress*step>>1) + 2*step, y + 8, progress * (step>>1), 4, 0); break;
                }
            }
        }
        
        // A crossing that has already carried flow redraws that full 20 px line: horizontal for
        // heldDir 4, vertical otherwise.
        if (category == 4 && heldDir != 0) {
            if (heldDir == 4) drawTrack(g, x, y + 8, 20, 4, 0);
            else              drawTrack(g, x + 8, y, 4, 20, 1);
        }
    }

    /**
     * A crossing (category 4, openSides 15) skips the idle and side tests, so it can be entered a
     * second time. An unused one always accepts. A used one rejects a horizontal move after
     * heldDir 4, a vertical one after heldDir 2, and any move once heldDirAlt is set.
     */
    private boolean canEnter(int inDir, int dx, int dy) {
        int accepted = 0;
        if (category == 4) {
            if (heldDir != 0) {
                // A crossing piece takes each axis only once
                if (heldDirAlt != 0) return false;
                if (dx != 0 && heldDir == 4) return false;
                if (dy != 0 && heldDir == 2) return false;
                return true;
            }
            return true;
        }
        // oneWay 0 passes flow either way. 1 or -1 accepts only a move whose dx or dy equals it,
        // so kind 6 takes only rightward moves and kind 7 only leftward.
        if (oneWay == 0)       accepted = 1;
        else if (dx != 0 && dx == oneWay) accepted = 1;
        else if (dy != 0 && dy == oneWay) accepted = 1;
        // openSides bits are the entryDir values the piece accepts. A rightward move (entryDir 4)
        // enters kind 0 (openSides 12) but not kind 1 (3). Requiring idle stops flow from
        // re-entering a filled piece.
        return (openSides & inDir) != 0 && idle && accepted != 0;
    }

    public final void startMove(BoardPiece source, int direction) {
        // A null source leaves the piece untouched.
        if (source == null) return;
        progress  = 0;
        moving    = true;
        idle = false;
        // A neighbour's position difference gives a unit direction. pushDir keeps the incoming
        // flag for drawing; entryDir is overwritten at progress 3 with the exit flag.
        dirX = col - source.col;
        dirY = row - source.row;
        entryDir = direction;
        pushDir  = direction;
    }

    /**
     * Returns the neighbour in the current direction if it lies on the 7 x 9 board, exists and
     * accepts the flow, else null. board is indexed [column][row].
     */
    private BoardPiece resolveNext() {
        // Uses the current dirX, dirY and entryDir, so update sets all three before calling it.
        int nx = col + dirX, ny = row + dirY;
        // Off-board targets give null, which update treats as a leak.
        if (nx < 0 || nx >= 7 || ny < 0 || ny >= 9) return null;
        return GameScreen.board[nx][ny] != null && GameScreen.board[nx][ny].canEnter(entryDir, dirX, dirY)
            ? GameScreen.board[nx][ny] : null;
    }

    /**
     * For a piece with a single open side, it points the flow out through that side and returns
     * the accepting neighbour. It does not call startMove; the caller must arm the returned piece.
     * For openSides 4 the flow goes left (dirX -1, entryDir 8).
     */
    public final BoardPiece tryLaunch() {
        if      (openSides == 4) { dirX = -1; entryDir = 8; }
        else if (openSides == 8) { dirX =  1; entryDir = 4; }
        else if (openSides == 1) { dirY = -1; entryDir = 2; }
        else if (openSides == 2) { dirY =  1; entryDir = 1; }
        int nx = col + dirX, ny = row + dirY;
        if (nx < 0 || nx >= 7 || ny < 0 || ny >= 9) return null;
        return GameScreen.board[nx][ny] != null && GameScreen.board[nx][ny].canEnter(entryDir, dirX, dirY)
            ? GameScreen.board[nx][ny] : null;
    }

    // ── Per-frame state machine ────────────────────────────────────────────────
    public final void update(boolean live) {
        // One step every ticksPerStep ticks: 3 needs 15 ticks to cross a cell, 6 needs
        // 30.
        if (progress < 5) {
            // ticksPerStep is 3 or 6 in every table row, so the modulus never divides by zero.
            if (GameScreen.tick % ticksPerStep == 0) {
                // Unit dirX and dirY times step add 4 px per step.
                offsetX += dirX * step;
                offsetY  += dirY * step;
                ++progress;
                // Progress 3 is the cell's centre, where corners and junctions pick a new
                // direction.
                if (progress == 3) {
                    switch (category) {
                        // Corners turn onto the other axis toward their open side. Kind 4
                        // (openSides 10) entered moving left has no bit 1, so it sets dirY 1 and
                        // the flow leaves downward.
                        case 2:
                            if (dirX != 0)  {
                                dirX = 0;
                                if ((openSides & 1) == 1) dirY = -1;
                                else                      dirY =  1;
                            } else if (dirY != 0) {
                                dirY = 0;
                                if ((openSides & 4) == 4) dirX = -1;
                                else                      dirX =  1;
                            }
                            break;
                        // Junctions try exits in order right, left, down, up. Each skips its
                        // closed side (kind 13 has no right bit, so it skips dirX 1), and the
                        // first neighbour resolveNext accepts wins. The source piece is no longer
                        // idle, so it normally refuses the way back.
                        case 32:
                            // Try the exits right, left, down and up in turn
                            heldDir = pushDir;
                            entryDir = 4;
                            dirY = 0;
                            dirX = 1;
                            if (kind != 13 && resolveNext() != null) break;
                            dirX = -1; entryDir = 8;
                            if (kind != 14 && resolveNext() != null) break;
                            dirX = 0; entryDir = 1; dirY = 1;
                            if (kind != 15 && resolveNext() != null) break;
                            dirY = -1; entryDir = 2;
                            if (kind != 16 && resolveNext() != null) break;
                            // No exit accepts: the piece stops and the level is lost. The
                            // direction is rebuilt from heldDir, e.g. 1 gives dirY 1, so drawing
                            // continues along the incoming line.
                            moving = false;
                            if (live) {
                                GameScreen.leaking = true;
                            }
                            GameScreen.levelLost = true;
                            dirY = 0;
                            dirX = 0;
                            switch (heldDir) {
                                case 1: dirY = 1; break;
                                case 2: dirY = -1; break;
                                case 4: dirX = 1; break;
                                case 8: dirX = -1; break;
                                default: break;
                            }
                            break;
                    }
                    // Re-derives entryDir from the possibly changed direction, so the neighbour
                    // later receives the exit flag.
                    if      (dirX > 0) entryDir = 4;
                    else if (dirX < 0) entryDir = 8;
                    else if (dirY < 0) entryDir = 2;
                    else if (dirY > 0) entryDir = 1;
                }
            }
        } else {
            // The piece is full. moving clears but idle stays false, so draw keeps showing it
            // filled.
            moving = false;
            // When live is false, scoring, sound and flow markers are skipped, but the path still
            // advances and still sets the level flags.
            if (live) {
                GameScreen.addScore(10);
                if (GameScreen.gameMode == 1) {
                    GameScreen.addTime(1);
                }
                try {
                    // Any exception from playback is swallowed so it cannot stop the move.
                    if (category == 16) {
                        GameScreen.playSound(123);
                    } else {
                        GameScreen.playSound(122);
                    }
                } catch (Exception e) {}
                // Records this cell and the exit direction in shared GameScreen fields.
                GameScreen.bubbleFrame = 1;
                GameScreen.flowX  = col;
                GameScreen.flowY  = row;
                GameScreen.flowDirX = dirX;
                GameScreen.flowDirY = dirY;
            }
            // Category 16 ends the path, and reaching it wins only once filledCount has reached
            // goalCount.
            if (category == 16) {
                // With filledCount 4 and goalCount 5, reaching the end loses the level.
                if (GameScreen.filledCount >= GameScreen.goalCount) {
                    GameScreen.levelWon = true;
                } else {
                    GameScreen.levelLost = true;
                }
            } else {
                BoardPiece next = resolveNext();
                if (next != null) {
                    // A crossing records the first axis it carried (4 horizontal, 2 vertical). Its
                    // second pass stores the other axis in heldDirAlt, after which canEnter
                    // refuses it. Both are set only when a neighbour accepted.
                    if (category == 4) {
                        if (heldDir == 0) {
                            heldDir  = dirX != 0 ? 4 : 2;
                        } else {
                            heldDirAlt = heldDir == 4 ? 2 : 4;
                        }
                    }

                    if (live) {
                        ++GameScreen.bestFilled;
                        GameScreen.updateGoalText();
                    }

                    // The neighbour works out its own dirX and dirY from this piece's position.
                    next.startMove(this, entryDir);
                } else {
                    // No neighbour accepts: the flow leaks. Both branches end the level as lost;
                    // only the live branch plays sound and sets leaking.
                    if (live) {
                        try {
                            GameScreen.leaking = true;
                            GameScreen.playSound(123);
                        } catch (Exception e) {}
                        GameScreen.levelLost = true;
                    } else {
                        GameScreen.levelLost = true;
                    }
                }
            }
        }
    }
}
