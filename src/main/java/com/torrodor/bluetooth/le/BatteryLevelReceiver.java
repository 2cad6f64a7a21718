/*
 * Logs the phone's battery charge once as a whole percentage, read from the level and scale extras
 * of the received intent.
 */
package com.torrodor.bluetooth.le;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryLevelReceiver extends BroadcastReceiver {
    final BLEISP isp;
    
    BatteryLevelReceiver(final BLEISP bleisp) {
        this.isp = bleisp;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregistering on the first broadcast makes each registration fire at most once.
        context.unregisterReceiver(this);
        int _rawLevel = intent.getIntExtra("level", -1);
        int _scale = intent.getIntExtra("scale", -1);
        int _level = -1;
        
        if(_rawLevel >= 0 && _scale > 0){
            // The integer division truncates: level 37 and scale 40 give 3700 / 40 = 92. A missing
            // level or a scale of 0 or less leaves -1.
            _level = (_rawLevel * 100) / _scale;
        }
        
        BLEISP.log("Battery Level Remaining: " + _level + "%");
    }

}
