/*
 * Runs on the UI thread after audio permission is granted, starting recording through the delegate
 * and then showing the recording image on the mic button.
 */
package com.cydara.mmi.ink.gui;

import com.cydara.mmi.ink.res.R;

final class StartRecordingTask implements Runnable
    {
        private RecordPermissionCallback parentCallback = null;
       
        StartRecordingTask(RecordPermissionCallback parent) {
            this.parentCallback = parent;
        }
        
        @Override
        public final void run()
        {

            this.parentCallback.inkUI.delegate.startAudioRecording();

           
            this.parentCallback.inkUI.micButton.setImageDrawable(R.drawable.mike_record);
            
            return;
        }
    }
