/*
 * Enumerates Wi-Fi cipher kinds, each given a fixed integer code from 0 to 4 by its constructor.
 */
package com.pelvaro.main.pixer;

public enum WIFI_CIPHER_TYPE {
	NONE(0),
	NO_PASSWD(1),
	WEP(2), 
	WPA(3),
	WPA2_PSK(4);
	private int value = 0;
	private WIFI_CIPHER_TYPE(int value) {
		this.value = value;
	}
	
	/**
	 * Maps codes 0 to 4 back to their constants; any other input, such as 7 or -1, hits default
	 * and returns null. Being non-static, it needs a constant to call it on.
	 */
	public WIFI_CIPHER_TYPE valueOf(int value) {
		WIFI_CIPHER_TYPE ct = null;
        switch (value) {
        case 0:
                ct = NONE;
                break;
        case 1:
        		ct = NO_PASSWD;
                break;
        case 2:
        		ct = WEP;
                break;
        case 3:
        		ct = WPA;
                break;
        case 4:
                ct = WPA2_PSK;
                break;
        default:
                break;
        }
        return ct;
	}
}
