package com.bradador.bts;

import android.widget.Toast;

final class Audio510516$19 implements Runnable {
    final Audio510516 this$0;
    
    Audio510516$19(final Audio510516 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the message appears. A duration of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
