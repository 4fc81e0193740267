/*
 * Builds a draw list of up to 256 entries in fixed arrays, linked both ways and sorted by depth
 * and then y, and paints it in that order. Callers reset (or clearAll) before a pass, add one
 * entry per game object, map cell or overlay, then call drawAll once. The head index, free counter
 * and slot arrays are static, so every caller shares one list.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue
{
    /**
     * Links in columns 0 and 5 are slot indices into this same array, with -1 meaning no
     * neighbour.
     */
    private static short[][] slots = new short[256][6];
    /**
     * drawAll paints type 0 as a game object, 1 as a level cell and 3 as an overlay, and skips any
     * other value.
     */
    private static byte[] slotTypes = new byte[256];
    /**
     * Index of the first slot in sorted order, or -1 while the list is empty.
     */
    private static int head;
    /**
     * Slots are handed out in order and not reused within a pass, so this also counts the entries
     * added since reset.
     */
    private static int nextFree;
    private static GameObject current = null;

    private DrawQueue()
    {
    }

    public static void clearAll()
    {
        for (int slot = 0; slot < slots.length; slot++)
        {
            slotTypes[slot] = -1;

            for (int field = 0; field < slots[slot].length; field++)
            {
                slots[slot][field] = -1;
            }
        }

        reset();
    }
    
    public static void reset()
    {
        // Slot contents stay, but the next add overwrites a slot before linking it.
        head = -1;
        nextFree = 0;
    }

    // slot layout: [0] previous, [1] id, [2] x, [3] y, [4] depth, [5] next
    public static boolean add(short id, byte type, short x, short y, short depth)
    {
        // Once 256 entries have been added since reset, further entries are rejected and not drawn
        // this pass.
        if (nextFree < 0 || nextFree >= slots.length)
        {
            return false;
        }

        if (head < 0)
        {
            slots[nextFree][0] = -1;
            slots[nextFree][1] = id;
            slots[nextFree][2] = x;
            slots[nextFree][3] = y;
            slots[nextFree][4] = depth;
            slots[nextFree][5] = -1;
            slotTypes[nextFree] = type;
            head = nextFree;
            nextFree++;
            return true;
        }

        // Walks from the head to the first entry the new one must precede; an entry with equal
        // depth and y goes after the existing one, so ties draw in insertion order.
        int cur = head;

        while (true)
        {
            short cmpY = slots[cur][3];
            short cmpDepth = slots[cur][4];
            // a depth of -1 sorts after every real depth
            boolean before = (depth != -1 || cmpDepth == -1) 
            				&& ((depth != -1 && cmpDepth == -1) 
            				|| ((depth <= cmpDepth) ? ((depth < cmpDepth) || (y < cmpY)) : false));

            // Example: with (depth 0, y 50), (0, 80) and (-1, 10) queued, a new (0, 60) passes the
            // first entry and lands before the second. A new (-1, 5) goes before the -1 entry,
            // because -1 entries are ordered by y among themselves.
            if (before)
            {
                short prevLink = slots[cur][0];
                slots[nextFree][0] = (short)prevLink;
                slots[nextFree][1] = id;
                slots[nextFree][2] = x;
                slots[nextFree][3] = y;
                slots[nextFree][4] = depth;
                slots[nextFree][5] = (short)cur;
                slotTypes[nextFree] = type;
                // When the found entry was the head, the new slot becomes the head instead of
                // being linked from a predecessor.
                slots[cur][0] = (short)nextFree;

                if (slots[nextFree][0] < 0)
                {
                    head = nextFree;
                }
                else
                {
                    slots[prevLink][5] = (short)nextFree;
                }
                nextFree++;
                return true;
            }

            if (slots[cur][5] == -1)
            {
                slots[nextFree][0] = (short)cur;
                slots[nextFree][1] = id;
                slots[nextFree][2] = x;
                slots[nextFree][3] = y;
                slots[nextFree][4] = depth;
                slots[nextFree][5] = -1;
                slotTypes[nextFree] = type;
                slots[cur][5] = (short)nextFree;
                nextFree++;
                return true;
            }

            cur = slots[cur][5];
        }
    }
    
    public static void drawAll(Graphics graphics)
    {
        if (head < 0)
        {
            return;
        }
        
        boolean done = false;
                
        // Follows the next links from the head, and the done flag ends the loop after the slot
        // whose next link is negative.
        for (int currentSlot = head; !done; currentSlot = slots[currentSlot][5])
        {
        	
        	short id = slots[currentSlot][1];
            switch (slotTypes[currentSlot])
            {
                case 0:

                    // The id is looked up at draw time, so an object gone since add yields null
                    // and is skipped; the slot's x and y are ignored in favour of the object's
                    // attributes 8 and 9.
                    current = Game.findObject(id);
                    
                    if (current != null && current.testFlag(16) && !current.testFlag(256))
                    {
                    	int sx = current.attributes[8] - Camera.getCameraX();
                    	int sy = current.attributes[9] - Camera.getCameraY();                        
                        current.paint(graphics, sx, sy);
                    }

                    break;

                case 1:
                {
                	int sx = slots[currentSlot][2] - Camera.getCameraX();
                	int sy = slots[currentSlot][3] - Camera.getCameraY();
                                        
                    Game.level.drawCell(graphics, sx, sy, id);
                    break;
                }

                case 3:

                    // Overlays draw from the id alone, without the stored coordinates.
                    Overlay.draw(graphics, id);
                    break;
            }
            
            if (slots[currentSlot][5] < 0)
            {
            	done = true;
            }

      
        }
    }
    




}
