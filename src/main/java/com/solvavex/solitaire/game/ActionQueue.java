/*
 * Keeps player actions in a FIFO queue and runs their completion handlers strictly in enqueue
 * order, even when the actions finish out of order. Every change travels over the class's own Otto
 * bus: enqueue posts START, an action's runnable posts END, and each consumed item posts CONSUMED.
 * onActionEvent applies the change and then drains each leading item that can finish. For example,
 * with A then B queued, running B's runnable first leaves both waiting; running A's then completes
 * A, then B.
 */
package com.solvavex.solitaire.game;

import com.solvavex.solitaire.events.BaseEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.zenvevik.android.utils.Logger;

public class ActionQueue {
   Bus eventBus;
   private boolean logging = false;
   private Queue<QueuedAction> actionQueue;

   public Bus getEventBus() {
      return eventBus;
   }

   class QueuedAction {
      Runnable completeHandler;
      PlayerAction action;
      Runnable runnable;
      private boolean canFinish = false;
      private boolean consumed = false;

      QueuedAction(PlayerAction action, Runnable completeHandler) {
         this.action = action;
         this.completeHandler = completeHandler;
         // Marks the action as finishable and announces END; the consumed check turns a run after
         // consumption into a no-op.
         runnable = new Runnable() {
            @Override
            public void run() {
               if (isFinished())
                  return;
               setCanFinish(true);
               eventBus.post(new ActionEvent(QueuedAction.this, ActionEvent.TYPE.END));
            }
         };
      }

      public PlayerAction getAction() {
         return action;
      }

      private boolean isFinished() {
         return consumed;
      }

      public Runnable getRunnable() {
         return runnable;
      }

      public void setCanFinish(boolean canFinish) {
         this.canFinish = canFinish;
      }

      /**
       * An action without a handler counts as finishable at once, so it is consumed as soon as it
       * reaches the head of the queue.
       */
      public boolean canFinish() {
         return (null == completeHandler || canFinish);
      }

      public void onComplete() {
         if (null != completeHandler)
            completeHandler.run();
         // Clearing the handler keeps it from running twice, and afterwards canFinish() reports
         // true.
         completeHandler = null;
      }
   }

   public static class ActionEvent extends BaseEvent {
      public enum TYPE {START, END, CONSUMED}

      TYPE type;

      public TYPE getType() {
         return type;
      }

      public ActionEvent(Object sender, TYPE type) {
         super(sender);
         this.type = type;
      }
   }

   public ActionQueue() {
      eventBus = new Bus();
      actionQueue = new ConcurrentLinkedQueue<>();
      eventBus.register(this);
   }

   public boolean hasQueue() {
      return actionQueue != null && !actionQueue.isEmpty();
   }

   /**
    * The action joins the queue through the START event, not directly; the caller runs the
    * returned runnable once the action's work is done.
    */
   public Runnable enqueue(PlayerAction action, Runnable completeHandler) {
      QueuedAction qa = new QueuedAction(action, completeHandler);
      eventBus.post(new ActionEvent(qa, ActionEvent.TYPE.START));
      return qa.getRunnable();
   }

   @Subscribe
   public void onActionEvent(ActionEvent ae) {
      switch (ae.getType()) {
         case START:
            actionQueue.add((QueuedAction) ae.sender);
            if (logging())
               Logger.d("added to queue " + ((QueuedAction) ae.sender).getAction() + " size = " + actionQueue.size());
            break;
         case END:
            onActionEnded((QueuedAction) ae.sender);
            break;
         case CONSUMED:
            onActionConsumed((QueuedAction) ae.sender);
            break;
      }
      consumeAvailable();
   }

   private boolean logging() {
      return logging;
   }

   private void onActionConsumed(QueuedAction sender) {

   }

   private void onActionEnded(QueuedAction playerAction) {
      if (actionQueue.isEmpty()) {
         if (logging())
            Logger.d("received end event but queue empty ");
         return;
      }
      // Only the head is flagged here; an END for a later action relies on the flag its runnable
      // already set and waits until everything ahead of it finishes.
      if (playerAction == actionQueue.peek()) {
         playerAction.setCanFinish(true);
      }
   }

   private int getSize() {
      return actionQueue != null ? actionQueue.size() : 0;
   }

   private void consumeAvailable() {
      consumeAll(false);
   }

   public void enqueueImmediate(PlayerAction action, Runnable completeHandler) {
      Runnable runnable = enqueue(action, completeHandler);
      runnable.run();
   }

   public void consumeAllForced() {
      consumeAll(true);
   }

   private void consumeAll(boolean forced) {
      int initialSize = getSize();
      // Forced mode ignores canFinish and empties the queue, running every remaining handler in
      // FIFO order.
      while (hasQueue() && (forced || actionQueue.peek().canFinish())) {
         QueuedAction a = actionQueue.remove();
         // Setting consumed before the handler runs makes any later call to that action's runnable
         // a no-op.
         a.consumed = true;
         a.onComplete();
         eventBus.post(new ActionEvent(a, ActionEvent.TYPE.CONSUMED));
      }
      if (logging())
         Logger.d("consumed forced ? " + forced + " = " + (initialSize - getSize()));
   }

   public void setLogging(boolean logging) {
      this.logging = logging;
   }
}
