/**
 * A fixed-size grid of int values, with a selection cursor moved by key masks and a separate write
 * position that fills it in row-major order. allocate must run first; it sets every cell to -1,
 * which count treats as empty and which get and current also return for an invalid grid.
 * handleInput moves the cursor in one of three movement modes and reports moves and two further
 * masks as negative codes, while current reads the value under the cursor.
 */
public final class TileGrid
{
	private int[][] cells;
	private int rows;
    private int cols;
    private int cursorRow;
    private int cursorCol;
    private int writeRow = 0;
    /**
     * Starts at -1 so the first append lands in column 0.
     */
    private int writeCol = -1;
    /**
     * Set when allocate gets a non-positive size; get, set, current and fillSequential then return
     * -1 or do nothing.
     */
    private boolean invalid;

    public final void allocate(int rows, int cols)
    {
        if (rows <= 0 || cols <= 0)
        {
            // An invalid size leaves the previous cells, sizes and cursors as they were.
            this.invalid = true;

            return;
        }

        this.cells = new int[rows][cols];

        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                this.cells[row][col] = -1;
            }
        }

        this.invalid = false;
        this.rows = rows;
        this.cols = cols;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.writeRow = 0;
        this.writeCol = -1;
    }
    
    public final void fillSequential()
    {
        if (this.invalid)
        {
            return;
        }

        // Numbers cells row-major from 0, so in a 2x3 grid cell (1,0) holds 3 and current() equals
        // cursorRow*cols + cursorCol; the write position is not moved.
        int value = 0;

        for (int row = 0; row < this.rows; row++)
        {
            for (int col = 0; col < this.cols; col++)
            {
                this.cells[row][col] = value;
                value++;
            }
        }
    }

    public final void resetCursor()
    {
        this.cursorRow = 0;
        this.cursorCol = 0;
    }
    
    public final void setRow(int row, int col)
    {
        if (row < 0 || row >= this.rows || this.cols < 0)
        {
            System.out.println("越界，请检查！");
        }

        // The row is assigned even when the check fails, so callers must pass 0 to rows-1; the
        // cursor always returns to column 0.
        this.cursorRow = row;
        this.cursorCol = 0;
    }
    
    public final int handleInput(int mode, int wrap)
    {
        // Returns 0 when nothing relevant is pressed, -3 after a cursor move, and -1 or -2 for the
        // two masks checked last; a later check overrides an earlier one, so -2 wins over -1 and
        // both win over -3.
        int result = 0;

        switch (mode)
        {
            case 0:

                // Only the first matching mask in the order 1, 2, 4, 8 moves the cursor in one
                // call, and every move resets Game.idleTicks.
                if (Column.testMask(1))
                {
                    Game.idleTicks = 0;
                    this.cursorRow--;

                    if (this.cursorRow < 0)
                    {
                        this.cursorRow = 0;
                    }

                    result = -3;
                }
                else if (Column.testMask(2))
                {
                    Game.idleTicks = 0;
                    this.cursorRow++;

                    if (this.cursorRow >= this.rows)
                    {
                        this.cursorRow = this.rows - 1;
                    }

                    result = -3;
                }
                else if (Column.testMask(4))
                {
                    Game.idleTicks = 0;
                    this.cursorCol--;

                    // Mode 0 steps through cells in reading order: in a 3-column grid, stepping
                    // back from (1,0) gives (0,2), and from (0,0) the row clamps at 0 and the
                    // cursor also lands on (0,2).
                    if (this.cursorCol < 0)
                    {
                        this.cursorRow--;

                        if (this.cursorRow < 0)
                        {
                            this.cursorRow = 0;
                        }

                        this.cursorCol = this.cols - 1;
                    }

                    result = -3;
                }
                else if (Column.testMask(8))
                {
                    Game.idleTicks = 0;
                    this.cursorCol++;

                    // Stepping forward from the last column moves to column 0 of the next row; on
                    // the last row the row clamps, so the last cell steps to (rows-1, 0).
                    if (this.cursorCol >= this.cols)
                    {
                        this.cursorRow++;

                        if (this.cursorRow >= this.rows)
                        {
                            this.cursorRow = this.rows - 1;
                        }

                        this.cursorCol = 0;
                    }

                    result = -3;
                }

                break;
                
            case 1:

                if (Column.testMask(4))
                {
                    Game.idleTicks = 0;
                    this.cursorCol--;

                    if (this.cursorCol < 0)
                    {
                        // Modes 1 and 2 move along one axis only; a wrap of 1 wraps around, and
                        // any other value clamps at the edge.
                        if (wrap == 1)
                        {
                            this.cursorCol = this.cols - 1;
                        }
                        else
                        {
                            this.cursorCol = 0;
                        }
                    }

                    result = -3;
                }
                else if (Column.testMask(8))
                {
                    Game.idleTicks = 0;
                    this.cursorCol++;

                    if (this.cursorCol >= this.cols)
                    {
                        if (wrap == 1)
                        {
                            this.cursorCol = 0;
                        }
                        else
                        {
                            this.cursorCol = this.cols - 1;
                        }
                    }

                    result = -3;
                }

                break;
                
            case 2:

                if (Column.testMask(1))
                {
                    Game.idleTicks = 0;
                    this.cursorRow--;

                    if (this.cursorRow < 0)
                    {
                        if (wrap == 1)
                        {
                            this.cursorRow = this.rows - 1;
                        }
                        else
                        {
                            this.cursorRow = 0;
                        }
                    }

                    result = -3;
                }
                else if (Column.testMask(2))
                {
                    Game.idleTicks = 0;
                    this.cursorRow++;

                    if (this.cursorRow >= this.rows)
                    {
                        if (wrap == 1)
                        {
                            this.cursorRow = 0;
                        }
                        else
                        {
                            this.cursorRow = this.rows - 1;
                        }
                    }

                    result = -3;
                }

                break;
        }

        if (Column.testMask(20608))
        {
            Game.idleTicks = 0;
            result = -1;
        }

        if (Column.testMask(40960))
        {
            Game.idleTicks = 0;
            result = -2;
        }

        return result;
    }

    public final int current()
    {
        if (this.invalid)
        {
            return -1;
        }
        else
        {
            // Reads the cell under the cursor without a range check.
            return this.cells[this.cursorRow][this.cursorCol];
        }
    }
    
    public final int getRow()
    {
        return this.cursorRow;
    }

    public final int get(int col, int field)
    {
        if (this.invalid)
        {
            return -1;
        }
        else
        {
            // Reads cells[col][field], so the first argument picks the row array; there is no
            // range check, and -1 comes back both for an invalid grid and for an unwritten cell.
            return this.cells[col][field];
        }
    }

    public final void set(int col, int field, int value)
    {
        if (this.invalid)
        {
            return;
        }
        else
        {
            this.cells[col][field] = value;
        }
    }

    public final boolean append(int value)
    {
        // Fills cells in row-major order: in a 2x2 grid the first four calls write (0,0), (0,1),
        // (1,0) and (1,1), and the fifth returns false without writing.
        this.writeCol++;

        if (this.writeCol >= this.cols)
        {
            this.writeCol = 0;
            this.writeRow++;

            if (this.writeRow >= this.rows)
            {
                this.writeRow = this.rows - 1;
                return false;
            }
        }

        this.cells[this.writeRow][this.writeCol] = value;
        return true;
    }

    public final int count()
    {
        // Counts cells that differ from -1, so a stored -1 counts as empty; before any allocate,
        // rows is 0 and the result is 0.
        int count = 0;

        for (int row = 0; row < this.rows; row++)
        {
            for (int col = 0; col < this.cols; col++)
            {
                if (this.cells[row][col] != -1)
                {
                    count++;
                }
            }
        }

        return count;
    }


}
