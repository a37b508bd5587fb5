/*
 * Push topic with a boxed id, so an absent id is null rather than 0; the getters drop the
 * underscores of the field names.
 */
package com.galtarel.android.wrappers;

public class Topic {

    Integer topic_id;
    String name;
    String image_url;

    public Integer getTopicId() {
        return topic_id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return image_url;
    }
}
