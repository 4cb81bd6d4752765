/**
 * The subscription status page displays the start, end and grace period of
 * the current or not yet started subscription, or otherwise a status message
 * or the plain status code.
 */
public final class SubscriptionStatusPage extends Page {

  /**
   * Create and display a new status page instance.
   * 
   * @param commandListener
   * The listener for the page commands.
   * @param title
   * Passed on to the page content.
   */
  public SubscriptionStatusPage(CommandListener2 commandListener, Object title) {
    super.init(((TextStyle) SkinRegistry.getInstance().getSkin("page.options")),
        commandListener);
    
    super.showCommandBar = false;
    
    super.setTitle(Application.getString("cmd.showSubscriptionStatus"));
    super.setContent(title, false);    
    
    // The page stays empty apart from its title and content when no media base with a core exists.
    if (MediaBase.getInstance() != null
        && MediaBase.getInstance().hasCore()) {

      MediaBase mediaBase = MediaBase.getInstance();
      
      /* Get subscription system message and stats. */
      long[] subscriptionInfo = mediaBase.getStats();
      
      StringBuffer statusMessage = new StringBuffer();
      
      // A nonzero status code, or a message for code 0, selects the message branch; otherwise the
      // subscription dates are shown.
      if (subscriptionInfo[0] != 0 || Application.hasKey("srl.0"))
      {
        // The message key is built from the status code, for example code 3 gives "srl.3".
        String s = "srl." + subscriptionInfo[0];
        
        // With a nonzero code and no subscription flag set, the renewal instruction replaces the
        // code-specific message.
        if (subscriptionInfo[0] != 0 && Application.hasKey("srl.renew.instruction")
            && !Application.getInstance().config.getSavedBoolean("isSubscribed", false))
        {
          /* We have a subscription status and we are not subscribed -> renew subscription. */
          s = "srl.renew.instruction";
        }
        
        if (Application.hasKey(s)) {
          statusMessage.append("<B>").append(Application.getString(s));
          statusMessage.append("\n");
        } else {
          // Without a message for the key, the bare status code is shown instead.
          statusMessage.append(subscriptionInfo[0]);          
        }          
      } else {
        /* Display subscription start, end, and grace period. */
        statusMessage.append('\n');
        statusMessage.append("<B>").append(Application.getString("srl.set.start")).append("\n ");
        statusMessage.append(CodecUtil.formatDateTime(subscriptionInfo[1], null, true, true)).append("\n");
        statusMessage.append("<B>").append(Application.getString("srl.set.end")).append("\n").append(' ');
        statusMessage.append(CodecUtil.formatDateTime(subscriptionInfo[2], null, true, true)).append("\n");
		if (Application.isDebugLevel()) {
			statusMessage.append("<B>").append(Application.getString("srl.set.grace")).append(' ').append("\n");
			// The grace period is converted from milliseconds to whole minutes, for example
			// 7,200,000 ms gives 120.
			long grace = subscriptionInfo[3] / 60000L;
				// Above 60 minutes the value is shown in whole hours, truncated, so 150 minutes
				// shows as 2.
				if (grace > 60) {
				grace = grace / 60;
				statusMessage.append(grace).append(' ').append(Application.getString("srl.set.hour"));
			} else {
				statusMessage.append(grace).append(' ').append(Application.getString("srl.set.min"));
			}
		}
      }
      
      if (Application.isLoggingEnabled()
          && subscriptionInfo[4] != 0) {
        /* Add version to information page. */
        statusMessage.append("\nVM code version: ").append(subscriptionInfo[4] / 256);
        // A minor value below 10 gets a leading zero so that 5.3 and 5.30 stay distinct.
        if (subscriptionInfo[4] % 256 < 10) { statusMessage.append(".0").append(subscriptionInfo[4] % 256); } 
        else { statusMessage.append(".").append(subscriptionInfo[4] % 256); }
      }
      
      addMessage(statusMessage.toString());
    }
  }

  /**
   * Add a multi-line status message.
   *
   * @param message
   * The message text.
   */
  private void addMessage(String message) {
    ActionItem actionItem = new ActionItem(super.skin, message);
    // The message is display-only and cannot receive focus.
    actionItem.selectable = false;
    super.addItem(actionItem);
  }

}
