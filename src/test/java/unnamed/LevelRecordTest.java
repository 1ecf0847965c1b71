/*
 * Checks that Unit.readState decodes level records from raw bytes. A settings record, type 16,
 * fills Game.levelSettings[0]; a scenery record, type 5, sets the unit's cost level, its position
 * shifted by Battlefield's offsets, its out-of-play flags and its animation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class LevelRecordTest
{
    /**
     * Each int is cast to a byte, so 0xFF arrives as -1; the unit is reset, typed and initialised
     * before readState, which also receives the type.
     */
    private static Unit read(final int type, final int... bytes) throws Exception {
        final byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        final Unit unit = new Unit(40);
        unit.reset();
        unit.type = type;
        unit.initType();
        unit.readState(new DataInputStream(new ByteArrayInputStream(data)), type);
        return unit;
    }

    @Test
    void settingsRecordFillsTheLevelSettings() throws Exception {
        // costLevel 0, then 15 unsigned bytes and 4 signed ones
        read(16, 0, 0, 1, 2, 3, 200, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0xFF, 0x80, 3, 4);
        assertEquals(200, Game.levelSettings[0][3]);
        assertEquals(15, Game.levelSettings[0][14]);
        // 0xFF read as signed is -1, and 0x80 below is -128.
        assertEquals(-1, Game.levelSettings[0][15]);
        assertEquals(-128, Game.levelSettings[0][16]);
        // Entry 19 must end up copying entry 3, 200 here.
        assertEquals(Game.levelSettings[0][3], Game.levelSettings[0][19]);
    }

    @Test
    void sceneryRecordIsPlacedAsStored() throws Exception {
        Battlefield.offsetX = 10;
        Battlefield.offsetY = 20;
        // costLevel 7, visible, sequence 2, x = 300, y = -5
        final Unit scenery = read(5, 0, 7, 1, 2, 300 >> 8, 300 & 0xFF, 0xFF, 0xFB);
        assertEquals(7, scenery.costLevel);
        // x bytes 1 and 44 make 300, plus offsetX 10 gives 310; y bytes 0xFF 0xFB make -5, plus
        // offsetY 20 gives 15.
        assertEquals(310 << 16, scenery.posX);
        assertEquals(15 << 16, scenery.posY);
        assertEquals(0, scenery.flags & 0x18);
        assertEquals(2, scenery.animationId);
        // an invisible one is out of play
        assertTrue((read(5, 0, 0, 0, 2, 0, 0, 0, 0).flags & 0x18) == 0x18);
    }
}
