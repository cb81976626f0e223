package com.solvavex.solitaire;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvavex.solitaire.helpers.GCMHelper;
import com.solvavex.solitaire.receivers.BaseBroadcastReceiver;
import com.solvavex.solitaire.ui.MainActivity;

import net.zenvevik.android.utils.Logger;

/*
* This {@code IntentService} does the actual handling of the GCM message.
* {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while
* the service does its work. When the service is finished, it calls
* {@code completeWakefulIntent()} to release the wake lock.
*/
public class GcmIntentService extends IntentService {
	
	/**
	 * IntentService runs onHandleIntent on one worker thread and handles queued intents one at a
	 * time.
	 */
	public GcmIntentService() {
		super( "GcmIntentService" );
	}    
    
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	    
	@Override
	protected void onHandleIntent( Intent intent ) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
		
		String messageType = gcm.getMessageType( intent );
		
		// With empty extras nothing is shown or posted, but the wake lock below is still released.
		if (!extras.isEmpty()) {//do this only if we have valid message
		    if ("send_error".equals( messageType )) {
		    	sendDebugNotification( "Send error: " + extras.toString() );
		    } else if ("deleted_messages".equals( messageType )) {
		    	sendDebugNotification( "Deleted messages on server: " + extras.toString() );
		    } else if ("gcm".equals( messageType )) {
		    	sendDebugNotification("Received: "+extras.toString());
		    	Logger.d("Received: "+extras.toString());
		    }
		    
		    //handle notifications for all message types
		    handleNotifications(extras);
		}
		    
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent( intent );
	}
	//parse out what should be done and take action
    private void handleNotifications(Bundle bundle){

    	// The helper picks the text and notification id. Debug messages or ones with no text never
    	// reach the user.
    	GCMHelper.UserNotification message = GCMHelper.getNotificationMessage(this, bundle);    	
		//send notification to the user
	    if (message.hasMessage() && !message.isDebug()) {
	    	sendNotification(message);
		}
	}		

	/**
	 * Debug notices share one id, so each new one replaces the previous notice instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID_DEBUG = 1;
    
    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
    	sendNotification(msg, NOTIFICATION_ID_DEBUG); 
    }
    private void sendNotification(GCMHelper.UserNotification userNotification) {
    	// The id comes from the message, so two messages with the same id show as one notification
    	// and the newer replaces the older.
    	sendNotification(userNotification.getMessage(), userNotification.getNotificationId().get()); 
    }
    
    private void sendNotification(String version, int modeId) {
    	mNotificationManager = (NotificationManager)
    			this.getSystemService(Context.NOTIFICATION_SERVICE);
	
    	// A tap on the notification opens MainActivity.
    	PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.getActivity( this, 0, new Intent( this, MainActivity.class ), PendingIntent.FLAG_IMMUTABLE)
				: PendingIntent.getActivity( this, 0, new Intent( this, MainActivity.class ), PendingIntent.FLAG_IMMUTABLE);
    	  
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(this, BaseBroadcastReceiver.getNotificationChannel(this))
    	.setSmallIcon(R.mipmap.ic_launcher)
    	.setContentTitle("GCM Notification")
    	.setStyle(new NotificationCompat.BigTextStyle()
    	.bigText(version))
   
    	.setContentText(version);

    	mBuilder.setContentIntent(contentIntent);
    	// A notify call that reuses an id updates the existing notification in place.
    	mNotificationManager.notify(modeId, mBuilder.build());
	}
    
    private void sendDebugNotification(String msg) {
    }
}
