/*
 * Keeps notification channels and channel groups in two stages. Build methods create channel or
 * group objects only in local maps, and Save methods register them with the system
 * NotificationManager and mark them as created. Each kind has one map of every known object by id
 * and a second map recording which ids the system holds. The constructor seeds both maps from the
 * system, so channels and groups from earlier runs count as created. Set methods change only the
 * local object, and the change reaches the system through a later Save. Failures come back as a
 * NotificationResult with a message rather than as exceptions.
 */
package com.ixvitia.advancednotifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedNotificationChannelManager
{
    /**
     * Used to reach the system services and to launch the settings screen.
     */
    private final Activity mGameActivity;
    private final String TAG = "PGAN";
    private NotificationManager mNotificationManager;
    /**
     * Every channel known here, whether only built or also created at the system, keyed by id.
     */
    private Map<String, NotificationChannel> mNotificationChannels = new HashMap<>();
    /**
     * Ids of channels the system has created. The value is always true; only the presence of the
     * key is checked.
     */
    private Map<String, Boolean> mNotificationChannelsCreated = new HashMap<>();
    private Map<String, NotificationChannelGroup> mNotificationChannelGroups = new HashMap<>();
    private Map<String, Boolean> mNotificationChannelGroupsCreated = new HashMap<>();
    
    /**
     * Creates the system NotificationManager and seeds both sets of maps from the channels and
     * groups the system already holds.
     */
    public AdvancedNotificationChannelManager(Activity activity)
    {
        mGameActivity = activity;
        mNotificationManager = (NotificationManager) mGameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        
        //load all the created channels
        List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
        for (NotificationChannel channel : channels) 
        {
            mNotificationChannels.put(channel.getId(), channel);
            mNotificationChannelsCreated.put(channel.getId(), true);
        }
        
        //load all the created groups
        List<NotificationChannelGroup> groups = mNotificationManager.getNotificationChannelGroups();
        for (NotificationChannelGroup group : groups) 
        {
            mNotificationChannelGroups.put(group.getId(), group);
            mNotificationChannelGroupsCreated.put(group.getId(), true);
        }
    }
    
    /**
     * Checks run in order: a duplicate id comes first, then a blank id, then a blank name. An id
     * of only spaces such as "  " fails because of the trim. On success the channel exists only
     * locally until SaveNotificationChannel is called.
     */
    public NotificationResult BuildNotificationChannel(String channelId, String name, int importance)
    {
        if (mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' already exists.";
            return new NotificationResult(false, errorMessage);
        }

        if (channelId == null || channelId.trim().isEmpty()) 
        {
            return new NotificationResult(false, "Notification Channel id cannot be empty.");
        }

        if (name == null || name.trim().isEmpty()) 
        {
            return new NotificationResult(false, "Notification Channel name cannot be empty.");
        }
        
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        
        mNotificationChannels.put(channelId, channel);
        
        return new NotificationResult(true);
    }
    
    /**
     * Works like BuildNotificationChannel: the duplicate, blank-id and blank-name checks run in
     * that order, and the group stays local until SaveNotificationChannelGroup is called.
     */
    public NotificationResult BuildNotificationChannelGroup(String channelGroupId, String name)
    {
        if (mNotificationChannelGroups.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' already exists.";
            return new NotificationResult(false, errorMessage);
        }
                
        if (channelGroupId == null || channelGroupId.trim().isEmpty()) 
        {
            return new NotificationResult(false, "Notification Channel Group id cannot be empty.");
        }
        
        if (name == null || name.trim().isEmpty()) 
        {
            return new NotificationResult(false, "Notification Channel Group name cannot be empty.");
        }
        
        NotificationChannelGroup group = new NotificationChannelGroup(channelGroupId, name);
        
        mNotificationChannelGroups.put(channelGroupId, group);

        return new NotificationResult(true);
    }
    
    /**
     * Only channels the system has created can be deleted here. A channel that was only built gets
     * an error and stays in the map.
     */
    public NotificationResult DeleteNotificationChannel(String channelId)
    {
        if (!mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        if (!mNotificationChannelsCreated.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' is being built, but has not been created.";
            return new NotificationResult(false, errorMessage);
        }
        
        // The system deletion comes before the map updates, so both maps drop the id only after
        // the system call has returned.
        mNotificationManager.deleteNotificationChannel(channelId);
        
        mNotificationChannels.remove(channelId);
        mNotificationChannelsCreated.remove(channelId);
        
        return new NotificationResult(true);
    }
    
    public NotificationResult DeleteNotificationChannelGroup(String channelGroupId)
    {
        if (!mNotificationChannelGroups.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        if (!mNotificationChannelGroupsCreated.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' is being built, but has not been created.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationManager.deleteNotificationChannelGroup(channelGroupId);
        
        mNotificationChannelGroups.remove(channelGroupId);
        mNotificationChannelGroupsCreated.remove(channelGroupId);
        // The system deletes the group's channels with it, so they leave the maps too.
        for (NotificationChannel channel : new ArrayList<>(mNotificationChannels.values()))
        {
            if (channelGroupId.equals(channel.getGroup()))
            {
                mNotificationChannels.remove(channel.getId());
                mNotificationChannelsCreated.remove(channel.getId());
            }
        }
        
        return new NotificationResult(true);
    }
    
    /**
     * Asks the system directly instead of the maps, so groups that were only built are not in the
     * list.
     */
    public List<NotificationChannelGroup> GetCreatedNotificationChannelGroups()
    {
        return mNotificationManager.getNotificationChannelGroups();
    }
    
    /**
     * Asks the system directly, so only created channels are listed, not ones that were only
     * built.
     */
    public List<NotificationChannel> GetCreatedNotificationChannels()
    {
        return mNotificationManager.getNotificationChannels();
    }
    
    /**
     * Has three outcomes. A created channel gives success, a channel that was only built gives a
     * "being built" error, and an unknown id gives a "does not exist" error.
     */
    public NotificationResult HasNotificationChannel(String channelId)
    {
        if (mNotificationChannelsCreated.containsKey(channelId)) 
        {
            return new NotificationResult(true);
        }
        
        if (mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' is being built, but has not been created.";
            return new NotificationResult(false, errorMessage);
        }
        
        String errorMessage = "Notification Channel with id '" + channelId + "' does not exist.";
        return new NotificationResult(false, errorMessage);
    }
    
    /**
     * Opens the system settings screen for this channel of the app. The id is not checked against
     * the maps.
     */
    public void OpenNotificationChannelSettings(String channelId)
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, mGameActivity.getPackageName());
        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);
        mGameActivity.startActivity(intent);
    }
    
    /**
     * Can be called again after a Set method to pass the local object to the system. The created
     * mark is added only the first time.
     */
    public NotificationResult SaveNotificationChannel(String channelId)
    {
        if (!mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationManager.createNotificationChannel(mNotificationChannels.get(channelId));
        
        if (!mNotificationChannelsCreated.containsKey(channelId)) 
        {
            mNotificationChannelsCreated.put(channelId, true);
        }
        
        return new NotificationResult(true);
    }
    
    /**
     * Registers the local group with the system. As with channels, it can be called again and the
     * created mark is added once.
     */
    public NotificationResult SaveNotificationChannelGroup(String channelGroupId)
    {
        if (!mNotificationChannelGroups.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationManager.createNotificationChannelGroup(mNotificationChannelGroups.get(channelGroupId));
        
        if (!mNotificationChannelGroupsCreated.containsKey(channelGroupId)) 
        {
            mNotificationChannelGroupsCreated.put(channelGroupId, true);
        }
        
        return new NotificationResult(true);
    }
    
    /**
     * Changes only the local channel object. Call SaveNotificationChannel to pass it to the
     * system.
     */
    public NotificationResult SetNotificationChannelDescription(String channelId, String description)
    {
        if (!mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationChannels.get(channelId).setDescription(description);
        
        return new NotificationResult(true);
    }
    
    /**
     * A channel can get a group only while it has none, so a group cannot be replaced through this
     * method.
     */
    public NotificationResult SetNotificationChannelGroup(String channelId, String channelGroupId)
    {
        if (!mNotificationChannels.containsKey(channelId)) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        if (mNotificationChannels.get(channelId).getGroup() != null) 
        {
            String errorMessage = "Notification Channel with id '" + channelId + "' has already been created and assigned the Group '" + mNotificationChannels.get(channelId).getGroup() + "'.";
            return new NotificationResult(false, errorMessage);
        }
        
        // Only created groups pass this check. An unknown group id and a group that was only built
        // both get the "being built" message.
        if (!mNotificationChannelGroupsCreated.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' is being built, but has not been created.";
            return new NotificationResult(false, errorMessage);
        }
        
        // Takes effect at the system only on the next SaveNotificationChannel.
        mNotificationChannels.get(channelId).setGroup(channelGroupId);
        
        return new NotificationResult(true);
    }
    
    /**
     * Changes the local group only. SaveNotificationChannelGroup passes it to the system.
     */
    public NotificationResult SetNotificationChannelGroupDescription(String channelGroupId, String description)
    {
        if (!mNotificationChannelGroups.containsKey(channelGroupId)) 
        {
            String errorMessage = "Notification Channel Group with id '" + channelGroupId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationChannelGroups.get(channelGroupId).setDescription(description);
        
        return new NotificationResult(true);
    }
}
