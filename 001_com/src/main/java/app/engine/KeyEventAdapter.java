/*
 * Translates NEWT key events into com.ixledex.io.event.KeyEvent objects and forwards them to an
 * engine KeyListener, tagging each with the IComponent given at construction. convertKeyEvent
 * builds the engine event from three static mappings: mapActionType for the event type,
 * mapModifiers for the modifier and button bit mask, and mapKeyCode, which looks the key symbol up
 * in a fixed table. mapActionType and mapModifiers are package-visible, and the mouse adapters in
 * this package reuse them. A release flagged as auto-repeat is dropped, while every press is
 * forwarded.
 */
package app.engine;

import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;

final class KeyEventAdapter implements KeyListener {

    private final IComponent component;
    // NEWT key symbol -> engine key code; 0 means "pass the symbol through unchanged"
    private final static int[] keyCodeTable = new int[0xa2];

    static {
        // Indexes that are never assigned stay 0, so the lookup treats them as unmapped and the
        // symbol passes through unchanged.
        keyCodeTable[2] = 36;
        keyCodeTable[3] = 35;
        keyCodeTable[5] = 154;
        keyCodeTable[8] = 8;
        keyCodeTable[9] = 9;
        keyCodeTable[13] = 10;
        keyCodeTable[11] = 34;
        keyCodeTable[15] = 16;
        keyCodeTable[16] = 33;
        keyCodeTable[17] = 17;
        keyCodeTable[18] = 18;
        keyCodeTable[20] = 20;
        keyCodeTable[22] = 19;
        keyCodeTable[24] = 3;
        keyCodeTable[26] = 155;
        keyCodeTable[27] = 27;
        keyCodeTable[32] = 32;
        keyCodeTable[33] = 517;
        keyCodeTable[34] = 152;
        keyCodeTable[35] = 520;
        keyCodeTable[36] = 515;
        keyCodeTable[38] = 150;
        keyCodeTable[39] = 222;
        keyCodeTable[40] = 519;
        keyCodeTable[41] = 522;
        keyCodeTable[42] = 151;
        keyCodeTable[43] = 107;
        keyCodeTable[44] = 44;
        keyCodeTable[45] = 45;
        keyCodeTable[46] = 46;
        keyCodeTable[47] = 47;
        keyCodeTable[48] = 48;
        keyCodeTable[49] = 49;
        keyCodeTable[50] = 50;
        keyCodeTable[51] = 51;
        keyCodeTable[52] = 52;
        keyCodeTable[53] = 53;
        keyCodeTable[54] = 54;
        keyCodeTable[55] = 55;
        keyCodeTable[56] = 56;
        keyCodeTable[57] = 57;
        keyCodeTable[58] = 513;
        keyCodeTable[59] = 59;
        keyCodeTable[60] = 153;
        keyCodeTable[61] = 61;
        keyCodeTable[62] = 160;
        keyCodeTable[64] = 512;
        keyCodeTable[65] = 65;
        keyCodeTable[66] = 66;
        keyCodeTable[67] = 67;
        keyCodeTable[68] = 68;
        keyCodeTable[69] = 69;
        keyCodeTable[70] = 70;
        keyCodeTable[71] = 71;
        keyCodeTable[72] = 72;
        keyCodeTable[73] = 73;
        keyCodeTable[74] = 74;
        keyCodeTable[75] = 75;
        keyCodeTable[76] = 76;
        keyCodeTable[77] = 77;
        keyCodeTable[78] = 78;
        keyCodeTable[79] = 79;
        keyCodeTable[80] = 80;
        keyCodeTable[81] = 81;
        keyCodeTable[82] = 82;
        keyCodeTable[83] = 83;
        keyCodeTable[84] = 84;
        keyCodeTable[85] = 85;
        keyCodeTable[86] = 86;
        keyCodeTable[87] = 87;
        keyCodeTable[88] = 88;
        keyCodeTable[89] = 89;
        keyCodeTable[90] = 90;
        keyCodeTable[91] = 91;
        keyCodeTable[92] = 92;
        keyCodeTable[93] = 93;
        keyCodeTable[94] = 514;
        keyCodeTable[95] = 523;
        keyCodeTable[96] = 192;
        keyCodeTable[97] = 112;
        keyCodeTable[98] = 113;
        keyCodeTable[99] = 114;
        keyCodeTable[100] = 115;
        keyCodeTable[101] = 116;
        keyCodeTable[102] = 117;
        keyCodeTable[103] = 118;
        keyCodeTable[104] = 119;
        keyCodeTable[105] = 120;
        keyCodeTable[106] = 121;
        keyCodeTable[107] = 122;
        keyCodeTable[108] = 123;
        keyCodeTable[123] = 161;
        keyCodeTable[125] = 162;
        keyCodeTable[147] = 127;
        keyCodeTable[128] = 96;
        keyCodeTable[129] = 97;
        keyCodeTable[130] = 98;
        keyCodeTable[131] = 99;
        keyCodeTable[132] = 100;
        keyCodeTable[133] = 101;
        keyCodeTable[134] = 102;
        keyCodeTable[135] = 103;
        keyCodeTable[136] = 104;
        keyCodeTable[137] = 105;
        keyCodeTable[138] = 110;
        // Indexes 138 and 127 both map to 110, so the engine cannot tell those two symbols apart.
        keyCodeTable[127] = 110;
        keyCodeTable[139] = 107;
        keyCodeTable[140] = 109;
        keyCodeTable[141] = 106;
        keyCodeTable[142] = 111;
        keyCodeTable[148] = 144;
        keyCodeTable[149] = 37;
        keyCodeTable[150] = 38;
        keyCodeTable[151] = 39;
        keyCodeTable[152] = 40;
        // This entry maps a symbol to its own value, which gives the same result as leaving it 0.
        keyCodeTable[153] = 153;
        keyCodeTable[154] = 524;
        keyCodeTable[155] = 157;
        keyCodeTable[156] = 156;
        keyCodeTable[161] = 518;
    }

    /**
     * Resolution order is table first, then the single out-of-table special case, then
     * pass-through. For example, symbol 13 gives 10 from the table, symbol 63 has a 0 entry and
     * returns 63, and symbol 200 is past the table and returns 200. A negative short fails the
     * range check and comes back unchanged as a negative int.
     */
    private static int mapKeyCode(final short keyCode) {
        if(keyCode >= 0 && keyCode < keyCodeTable.length && keyCodeTable[keyCode] != 0) {
            return keyCodeTable[keyCode];
        }
        // 8364 lies outside the 162-entry table, so it needs its own check to map to 516.
        if(keyCode == 8364) {
            return 516;
        }
        return keyCode;
    }

    KeyEventAdapter(final com.ixledex.io.event.KeyListener l, final IComponent component) {
        this.component = component;
        this.listener = l;
    }

    /**
     * This field is not final, but the constructor is the only place the shown code assigns it.
     */
    private com.ixledex.io.event.KeyListener listener;

    /**
     * Every press is forwarded, auto-repeated ones included, so a held key can produce many
     * presses for one release.
     */
    public final void keyPressed(KeyEvent e) {
		listener.keyPressed(convertKeyEvent(e));
    }

	public final void keyReleased(KeyEvent e) {
        // Skipping auto-repeat releases leaves only the final physical release to reach the engine
        // listener.
        if(e.isAutoRepeat()) {
            return;
        }
        listener.keyReleased(convertKeyEvent(e));
    }

	/**
	 * The key character comes straight from the NEWT event, and only the type, modifiers and key
	 * code are remapped.
	 */
	private com.ixledex.io.event.KeyEvent convertKeyEvent(final KeyEvent e) {
        int type = mapActionType(e.getEventType());
        int modifiers = mapModifiers(e);
        int keyCode = mapKeyCode(e.getKeySymbol());
		return new com.ixledex.io.event.KeyEvent(this.component, type, e.getWhen(), modifiers, keyCode, e.getKeyChar());
    }

    // Maps NEWT event types to the engine's event ids; unknown types give 0
    protected static int mapActionType(int newtEventType) {
        // An unlisted NEWT type returns 0 instead of throwing, so listeners can receive events
        // with type 0.
        switch (newtEventType) {
            case 200: return 500;
            case 201: return 504;
            case 202: return 505;
            case 203: return 501;
            case 204: return 502;
            case 205: return 503;
            case 206: return 506;
            case 207: return 507;
            case 300: return 401;
            case 301: return 402;
            default: return 0;
        }
    }


    /**
     * Each pressed state ORs in its own bit, so the result is the sum of independent flags. For
     * example, Alt plus Shift gives 512 | 0x40 = 576, and Control with button 1 held gives 0x80 |
     * 0x400 = 0x480. With nothing pressed the result is 0.
     */
    protected static int mapModifiers(final InputEvent newtEvent) {
        int modifiers = 0;
        if (newtEvent.isAltDown()) {
            modifiers |= 512;
        }
        if (newtEvent.isControlDown()) {
            modifiers |= 0x80;
        }
        if (newtEvent.isMetaDown()) {
            modifiers |= 0x100;
        }
        if (newtEvent.isShiftDown()) {
            modifiers |= 0x40;
        }
        newtEvent.isAltGraphDown();
        // Buttons 1 to 3 set their own bits, so mouse events converted here also carry the
        // held-button state.
        if (newtEvent.isButtonDown(1)) {
            modifiers |= 0x400;
        }
        if (newtEvent.isButtonDown(2)) {
            modifiers |= 0x800;
        }
        if (newtEvent.isButtonDown(3)) {
            modifiers |= 0x1000;
        }
        return modifiers;
    }
}
