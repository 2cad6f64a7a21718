/*
 * Holds the frames the app writes to the devices and the frames it expects back, grouped by
 * direction. All frames share the same first two bytes, and only the third byte tells commands
 * apart. Every app-to-device byte here lies in 0x01-0x3B and every device-to-app byte is 0x81 or
 * above, so the top bit of byte 2 gives the direction. The arrays are public, static and not
 * final. They are therefore shared by every caller, and a value written into one stays for all
 * later users until something overwrites it.
 */
package com.torrodor.bluetooth.le;

/**
 * The 6-byte frames of the dock, remote and stick: 0x05, 0xAF, command, then three parameter bytes.
 * Each constant has its own command byte. The 3-byte ones are heads: the parsers compare them with
 * the first 3 bytes of a frame whose bytes 3-5 carry data. BLEClient writes parameters into the
 * arrays it sends, so their contents are not fixed.
 */
public class BLECommand {

	// App to device

	// Handshake
	public static byte[] SERV_DOCK_CONNECTED = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x01, 0x00, 0x00, 0x00};
	/**
	 * The (byte) casts are needed because 0xAF and every value above 0x7F overflow a signed byte;
	 * 0xAF is stored as -81. A received byte must therefore be compared with the cast constant,
	 * not with the int literal 0xAF.
	 */
	public static byte[] SERV_REMO_CONNECTED = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x02, 0x00, 0x00, 0x00};
	public static byte[] SERV_REMO_IR_QUERY_STATUS = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x03, 0x00, 0x00, 0x00};

	// Dock moves: bytes 3-5 are written with speed, steps and delay
	public static byte[] SERV_DOCK_MOVE_SINGLE_PHASE_I = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x11, 0x00, 0x00, 0x00};
	/**
	 * Single-step moves use 0x11-0x14 and continuous moves use 0x15-0x18, one per phase. The
	 * continuous code of a phase is its single code plus 4; for example, PHASE_III goes from 0x13
	 * to 0x17.
	 */
	public static byte[] SERV_DOCK_MOVE_SINGLE_PHASE_II = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x12, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_SINGLE_PHASE_III = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x13, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_SINGLE_PHASE_IIII = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x14, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_CONTI_PHASE_I = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x15, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_CONTI_PHASE_II = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x16, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_CONTI_PHASE_III = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x17, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_MOVE_CONTI_PHASE_IIII = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x18, 0x00, 0x00, 0x00};
	/**
	 * The continuous stop is 0x19, right after the four continuous phases.
	 */
	public static byte[] SERV_DOCK_MOVE_CONTI_STOP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x19, 0x00, 0x00, 0x00};

	// Record, tilt, IR, firmware and version
	public static byte[] SERV_DOCK_RECORD_START = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1A, 0x00, 0x00, 0x00};
	/**
	 * Two record starts, 0x1A and 0x1B, share one stop, 0x1C.
	 */
	public static byte[] SERV_DOCK_RECORD_H_START = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1B, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_RECORD_STOP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1C, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_TILT_CORRECTION = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1D, 0x00, 0x00, 0x00};
	/**
	 * Although named for the remote, 0x1E and 0x1F sit in the app-to-device range like the dock
	 * commands around them.
	 */
	public static byte[] SERV_REMO_IR_TURN_ON = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1E, 0x00, 0x00, 0x00};
	public static byte[] SERV_REMO_IR_TURN_OFF = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x1F, 0x00, 0x00, 0x00};
	/**
	 * The dock/remote pairs here differ only in the low bit of the command byte: 0x20/0x21 for ISP
	 * start and 0x22/0x23 for version.
	 */
	public static byte[] SERV_DOCK_ISP_START = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x20, 0x00, 0x00, 0x00};
	public static byte[] SERV_REMO_ISP_START = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x21, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_GET_VERSION = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x22, 0x00, 0x00, 0x00};
	/**
	 * The constants with matching names, DOCK_SERV_GET_VERSION_DONE 0x8E and
	 * REMO_SERV_GET_VERSION_DONE 0xAC, are 3-byte heads, so their bytes 3-5 are read as data.
	 */
	public static byte[] SERV_REMO_GET_VERSION = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x23, 0x00, 0x00, 0x00};

	// Settings: byte 5 carries the value
	public static byte[] SERV_DOCK_SET_MOTOR_INVERSE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x24, 0x00, 0x00, 0x00};
	/**
	 * The command bytes jump from 0x24 to 0x29; no constant here uses 0x25-0x28.
	 */
	public static byte[] SERV_DOCK_SET_PHONE_ORIENTATION = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x29, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_CHANGE_EXT_MODE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x2A, 0x00, 0x00, 0x00};

	// Party service
	public static byte[] SERV_DOCK_PARTY_SET_ORIG_POS = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x30, 0x00, 0x00, 0x00};
	/**
	 * The party commands run from 0x30 to 0x3B with no gap.
	 */
	public static byte[] SERV_DOCK_PARTY_BACK_TO_ORIG = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x31, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_MOVE_STOP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x32, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_SET_PAN_ANGLE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x33, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_SINGLE_UP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x34, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_SINGLE_DOWN = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x35, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_SINGLE_CCW = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x36, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_SINGLE_CW = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x37, 0x00, 0x00, 0x00};
	/**
	 * Continuous party phase n is 0x37 + n; for example, phase 3 is 0x3A.
	 */
	public static byte[] SERV_DOCK_PARTY_CONT_PHASE_1 = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x38, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_CONT_PHASE_2 = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x39, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_CONT_PHASE_3 = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x3A, 0x00, 0x00, 0x00};
	public static byte[] SERV_DOCK_PARTY_CONT_PHASE_4 = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x3B, 0x00, 0x00, 0x00};

	// Device to app

	// Dock to app
	public static byte[] DOCK_SERV_CONNECTED_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x81, 0x00, 0x00, 0x00};
	/**
	 * This head has only three bytes. A frame such as 05 AF 82 matches it whatever follows, and
	 * its last three bytes are left to be read as data.
	 */
	public static byte[] DOCK_SERV_START_INIT_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x82};
	public static byte[] DOCK_SERV_ISP_START_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x83, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_TILT_CORRECTION_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x84, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_GET_STPES = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x85, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_GET_STEPS_ACK_PAN = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x86, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_GET_STEPS_ACK_TILT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x87, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_SET_POS_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x88, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_ACUATION_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x89, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERVER_IR_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8A, 0x00, 0x00, 0x00};
	/**
	 * The Top and Bottom frames, 0x8B and 0x8C, are full 6-byte constants. The leave frame, 0x8D,
	 * is a head, so only it arrives with data in bytes 3-5.
	 */
	public static byte[] DOCK_SERV_TILT_BOUNDARY_Top = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8B, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_TILT_BOUNDARY_Bottom = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8C, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_TILT_LEAVE_BOUNDARY = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8D};
	public static byte[] DOCK_SERV_GET_VERSION_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8E};
	public static byte[] DOCK_SERV_ANY_IR_MOVE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x8F, 0x00, 0x00, 0x00};
	/**
	 * The party acknowledgements 0xB0-0xB3 are heads, while the move-done frame 0xB4 is a full
	 * frame. 0xB5-0xB7 are unused here, and 0xB8 is the next head.
	 */
	public static byte[] DOCK_SERV_PARTY_SET_ORIG_POS_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB0};
	public static byte[] DOCK_SERV_PARTY_BACK_TO_ORIG_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB1};
	public static byte[] DOCK_SERV_PARTY_SET_PAN_ANGLE_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB2};
	public static byte[] DOCK_SERV_PARTY_HIT_LIMIT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB3};
	public static byte[] DOCK_SERV_PARTY_MOVE_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB4, 0x00, 0x00, 0x00};
	public static byte[] DOCK_SERV_EXT_USER_DEFINE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xB8};

	// Firmware update (ISP)
	public static byte[] ISP_SERV_DATA_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x91};
	/**
	 * 0x92 and 0x93 are the dock's finish and request frames, and 0x94 and 0x95 are the remote's.
	 */
	public static byte[] ISP_SERV_ISP_FINISH_DOCK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x92, 0x00, 0x00, 0x00};
	public static byte[] ISP_SERV_ISP_REQ_DOCK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x93, 0x00, 0x00, 0x00};
	public static byte[] ISP_SERV_ISP_FINISH_REMO = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x94, 0x00, 0x00, 0x00};
	public static byte[] ISP_SERV_ISP_REQ_REMO = new byte[]{(byte)0x05, (byte)0xAF, (byte)0x95, 0x00, 0x00, 0x00};

	// Remote to app (the stick and the dock send some of these too)
	public static byte[] REMO_SERV_CONNECTED_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA1, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_ISP_START_ACK = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA2, 0x00, 0x00, 0x00};
	/**
	 * Single moves up, down, left and right are 0xA3-0xA6. The continuous moves use 0xA7-0xAA in
	 * the same order, so each is its single code plus 4, and 0xAB ends them.
	 */
	public static byte[] REMO_SERV_MOVE_SINGLE_UP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA3, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_SINGLE_DOWN = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA4, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_SINGLE_LEFT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA5, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_SINGLE_RIGHT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA6, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_CONTI_UP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA7, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_CONTI_DOWN = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA8, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_CONTI_LEFT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xA9, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_CONTI_RIGHT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xAA, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_MOVE_CONTI_STOP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xAB, 0x00, 0x00, 0x00};
	/**
	 * 0xAC and 0xAD are heads inside a block of full frames, so they must be matched on their
	 * first three bytes, like the dock heads.
	 */
	public static byte[] REMO_SERV_GET_VERSION_DONE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xAC};
	public static byte[] REMO_SERV_CHANGE_EXT_MODE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xAD};
	/**
	 * The camera-control frames run from 0xC1 to 0xC9 with no gap, and none of them is a head.
	 */
	public static byte[] REMO_SERV_PICTURE_TAKE = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC1, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_RECORD_EVENT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC2, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_ZOOM_IN = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC3, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_ZOOM_OUT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC4, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_ZOOM_IN_CONT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC5, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_ZOOM_OUT_CONT = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC6, 0x00, 0x00, 0x00};
	/**
	 * 0xC7 ends the continuous zoom started by 0xC5 or 0xC6, just as 0xAB ends continuous moves.
	 */
	public static byte[] REMO_SERV_ZOOM_CONT_STOP = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC7, 0x00, 0x00, 0x00};
	/**
	 * Device-side IR on and off, 0xC8 and 0xC9, are separate from the app's own IR commands, 0x1E
	 * and 0x1F.
	 */
	public static byte[] REMO_SERV_IR_ON = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC8, 0x00, 0x00, 0x00};
	public static byte[] REMO_SERV_IR_OFF = new byte[]{(byte)0x05, (byte)0xAF, (byte)0xC9, 0x00, 0x00, 0x00};

}
