/*
 * Holds a key press or release with its key code and typed character. The int constants give the
 * ids and the virtual key codes, and NON_PRINTABLE_CHARACTERS groups the codes of keys that type
 * nothing. Fields are final, so the with methods build a new event that copies source, id, time
 * and modifiers from this one and replaces one value.
 */
package com.ixledex.io.event;

import java.util.Set;

/**
 * Key pressed or released. Ids and key codes have the values of java.awt.event.KeyEvent; a key
 * without a character carries the character 0xffff.
 */
public class KeyEvent extends InputEvent
{
	/**
	 * Values passed as id, read back through getID.
	 */
	public static final int KEY_PRESSED=401;
	public static final int KEY_RELEASED=402;

	/**
	 * Editing and modifier keys; NON_PRINTABLE_CHARACTERS holds these codes.
	 */
	public static final int VK_BACK_SPACE=0x8;
	public static final int VK_TAB=0x9;
	public static final int VK_ENTER=0xA;
	public static final int VK_SHIFT=0x10;
	public static final int VK_CONTROL=0x11;
	public static final int VK_ALT=0x12;
	public static final int VK_PAUSE=0x13;
	public static final int VK_CAPS_LOCK=0x14;
	public static final int VK_ESCAPE=0x1B;
	/**
	 * Space is left out of NON_PRINTABLE_CHARACTERS, while page, end, home and arrow keys are in
	 * it.
	 */
	public static final int VK_SPACE=0x20;
	public static final int VK_PAGE_UP=0x21;
	public static final int VK_PAGE_DOWN=0x22;
	public static final int VK_END=0x23;
	public static final int VK_HOME=0x24;
	public static final int VK_LEFT=0x25;
	public static final int VK_UP=0x26;
	public static final int VK_RIGHT=0x27;
	public static final int VK_DOWN=0x28;
	public static final int VK_COMMA=0x2C;
	public static final int VK_MINUS=0x2D;
	public static final int VK_PERIOD=0x2E;
	public static final int VK_SLASH=0x2F;
	/**
	 * The digit and letter codes equal the ASCII codes of '0' to '9' and uppercase 'A' to 'Z'. So
	 * VK_A is 0x41 for both cases, and the typed character, which may be lowercase, travels
	 * separately in keyChar.
	 */
	public static final int VK_0=0x30;
	public static final int VK_1=0x31;
	public static final int VK_2=0x32;
	public static final int VK_3=0x33;
	public static final int VK_4=0x34;
	public static final int VK_5=0x35;
	public static final int VK_6=0x36;
	public static final int VK_7=0x37;
	public static final int VK_8=0x38;
	public static final int VK_9=0x39;
	public static final int VK_SEMICOLON=0x3B;
	public static final int VK_EQUALS=0x3D;
	public static final int VK_A=0x41;
	public static final int VK_B=0x42;
	public static final int VK_C=0x43;
	public static final int VK_D=0x44;
	public static final int VK_E=0x45;
	public static final int VK_F=0x46;
	public static final int VK_G=0x47;
	public static final int VK_H=0x48;
	public static final int VK_I=0x49;
	public static final int VK_J=0x4A;
	public static final int VK_K=0x4B;
	public static final int VK_L=0x4C;
	public static final int VK_M=0x4D;
	public static final int VK_N=0x4E;
	public static final int VK_O=0x4F;
	public static final int VK_P=0x50;
	public static final int VK_Q=0x51;
	public static final int VK_R=0x52;
	public static final int VK_S=0x53;
	public static final int VK_T=0x54;
	public static final int VK_U=0x55;
	public static final int VK_V=0x56;
	public static final int VK_W=0x57;
	public static final int VK_X=0x58;
	public static final int VK_Y=0x59;
	public static final int VK_Z=0x5A;
	public static final int VK_OPEN_BRACKET=0x5B;
	public static final int VK_BACK_SLASH=0x5C;
	public static final int VK_CLOSE_BRACKET=0x5D;
	/**
	 * Keypad digits have codes apart from the top-row digits, so VK_NUMPAD5 (0x65) and VK_5 (0x35)
	 * can be told apart.
	 */
	public static final int VK_NUMPAD0=0x60;
	public static final int VK_NUMPAD1=0x61;
	public static final int VK_NUMPAD2=0x62;
	public static final int VK_NUMPAD3=0x63;
	public static final int VK_NUMPAD4=0x64;
	public static final int VK_NUMPAD5=0x65;
	public static final int VK_NUMPAD6=0x66;
	public static final int VK_NUMPAD7=0x67;
	public static final int VK_NUMPAD8=0x68;
	public static final int VK_NUMPAD9=0x69;
	public static final int VK_MULTIPLY=0x6A;
	public static final int VK_ADD=0x6B;
	public static final int VK_SUBTRACT=0x6D;
	public static final int VK_DECIMAL=0x6E;
	public static final int VK_DIVIDE=0x6F;
	/**
	 * Function key codes run one after another, so VK_F1 + n - 1 gives the code of Fn for n from 1
	 * to 12.
	 */
	public static final int VK_F1=0x70;
	public static final int VK_F2=0x71;
	public static final int VK_F3=0x72;
	public static final int VK_F4=0x73;
	public static final int VK_F5=0x74;
	public static final int VK_F6=0x75;
	public static final int VK_F7=0x76;
	public static final int VK_F8=0x77;
	public static final int VK_F9=0x78;
	public static final int VK_F10=0x79;
	public static final int VK_F11=0x7A;
	public static final int VK_F12=0x7B;
	public static final int VK_DELETE=0x7F;
	public static final int VK_NUM_LOCK=0x90;
	public static final int VK_SCROLL_LOCK=0x91;
	/**
	 * Symbol keys with codes of their own, some above 0xFF, so a key code needs an int.
	 */
	public static final int VK_AMPERSAND=0x96;
	public static final int VK_QUOTEDBL=0x98;
	public static final int VK_LESS=0x99;
	public static final int VK_INSERT=0x9B;
	public static final int VK_META=0x9D;
	public static final int VK_GREATER=0xA0;
	public static final int VK_BRACELEFT=0xA1;
	public static final int VK_BRACERIGHT=0xA2;
	public static final int VK_BACK_QUOTE=0xC0;
	public static final int VK_QUOTE=0xDE;
	public static final int VK_AT=0x200;
	public static final int VK_COLON=0x201;
	public static final int VK_CIRCUMFLEX=0x202;
	public static final int VK_DOLLAR=0x203;
	public static final int VK_EXCLAMATION_MARK=0x205;
	public static final int VK_LEFT_PARENTHESIS=0x207;
	public static final int VK_NUMBER_SIGN=0x208;
	public static final int VK_RIGHT_PARENTHESIS=0x20A;
	public static final int VK_UNDERSCORE=0x20B;

	/** Key codes of the keys that type no character. */
	public static final Set<Integer> NON_PRINTABLE_CHARACTERS=Set.of(VK_BACK_SPACE,VK_TAB,VK_ENTER,VK_SHIFT,
		VK_CONTROL,VK_ALT,VK_META,VK_PAUSE,VK_CAPS_LOCK,VK_ESCAPE,VK_PAGE_UP,VK_PAGE_DOWN,VK_END,VK_HOME,
		VK_LEFT,VK_UP,VK_RIGHT,VK_DOWN,VK_DELETE,VK_INSERT,VK_NUM_LOCK,VK_SCROLL_LOCK,VK_F1,VK_F2,VK_F3,
		VK_F4,VK_F5,VK_F6,VK_F7,VK_F8,VK_F9,VK_F10,VK_F11,VK_F12);

	/**
	 * Expected to be one of the VK constants; the constructor does not check it.
	 */
	private final int keyCode;
	/**
	 * 0xffff when the key types no character.
	 */
	private final char keyChar;

	/**
	 * Stores every value as given, without checking that id is KEY_PRESSED or KEY_RELEASED.
	 */
	public KeyEvent(final Object source, final int id, final long when, final int modifiers, final int keyCode, final char keyChar)
	{
		super(source,id,when,modifiers);
		this.keyCode=keyCode;
		this.keyChar=keyChar;
	}

	public final int getKeyCode()
	{return this.keyCode;}

	public final char getKeyChar()
	{return this.keyChar;}

	/**
	 * Only the code changes: withKeyCode(VK_ENTER) on an event typing 'a' gives code 0xA with
	 * keyChar still 'a'.
	 */
	public final KeyEvent withKeyCode(final int newKeyCode)
	{return new KeyEvent(this.getSource(),this.getID(),this.getWhen(),this.getModifiersEx(),newKeyCode,this.keyChar);}

	/**
	 * Returns a new event; this one keeps its character.
	 */
	public final KeyEvent withKeyChar(final char newKeyChar)
	{return new KeyEvent(this.getSource(),this.getID(),this.getWhen(),this.getModifiersEx(),this.keyCode,newKeyChar);}

	/**
	 * Returns a new event with another time; the other fields are copied.
	 */
	public final KeyEvent withWhen(final long newWhen)
	{return new KeyEvent(this.getSource(),this.getID(),newWhen,this.getModifiersEx(),this.keyCode,this.keyChar);}
}
