/*
 * Holds topics and subscriptions lists, and isTopicSubscripted scans the subscriptions for a given
 * topic id.
 */
package com.galtarel.android.wrappers;

import java.util.List;

public class PushSubscriptionsContainer {

    List<Topic> topics;
    List<TopicSubscription> subscriptions;

    public List<Topic> getTopics() {
        return topics;
    }

    public List<TopicSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Matches ids with equals. A null subscriptions list, a null topicId, or entries whose id is
     * null all give false.
     */
    public boolean isTopicSubscripted(Integer topicId) {
        if (subscriptions != null) {
            for (TopicSubscription s : subscriptions) {
                if (s.getTopicId() != null && s.getTopicId().equals(topicId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
