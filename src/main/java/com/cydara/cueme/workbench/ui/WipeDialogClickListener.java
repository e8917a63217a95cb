/*
 * Button handler for the wipe dialog built by WipeDialogRunnable: the positive button finishes the
 * owning activity, and any other button does nothing.
 */
package com.cydara.cueme.workbench.ui;

import android.content.DialogInterface;

final class WipeDialogClickListener implements DialogInterface.OnClickListener {

		private WipeDialogRunnable owner;
		
		WipeDialogClickListener(WipeDialogRunnable owner) {
			
			this.owner = owner;
		}
		
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
					owner.activity.finish();
				break;
			}
			default:
				break;
			}
		}
	}
