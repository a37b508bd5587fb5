/*
 * Holds a topic id with the topic_arn and subscription_arn_id strings, kept in package-private
 * snake_case fields behind camelCase getters and setters.
 */
package com.galtarel.android.wrappers;

public class TopicSubscription {

    /**
     * Boxed, so it is null until set.
     */
    Integer topic_id;
    String topic_arn;
    String subscription_arn_id;


    public String getSubscriptionArnId() {
        return subscription_arn_id;
    }

    public void setSubscriptionArnId(String subscription_arn_id) {
        this.subscription_arn_id = subscription_arn_id;
    }

    public String getTopicArn() {
        return topic_arn;
    }

    public void setTopicArn(String topic_arn) {
        this.topic_arn = topic_arn;
    }

    public Integer getTopicId() {
        return topic_id;
    }

    public void setTopicId(Integer topic_id) {
        this.topic_id = topic_id;
    }

}
