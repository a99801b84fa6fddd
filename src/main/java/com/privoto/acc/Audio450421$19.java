package com.privoto.acc;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio450421$19 implements Runnable {

	final Audio450421 this$0;
    
    Audio450421$19(final Audio450421 this$0){
        
		super();
		this.this$0 = this$0;
        
	}/*end constructor*/
	
    @Override
    public final void run(){
        
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
		return /*void*/;
    }/*end method*/
	
}/*end class*/
