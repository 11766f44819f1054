/*
 * Carries only message, title, recipients and suggestions; the SDK's GameRequestContent also has
 * data, action type, object id and filters.
 */
package com.facebook.share.model;

import java.util.List;

/** Stand-in for the Facebook SDK's GameRequestContent (the vendor SDK can't be had here). */
public final class GameRequestContent
{
    private final String message;
    private final String title;
    private final List<String> recipients;
    private final List<String> suggestions;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        title = builder.title;
        recipients = builder.recipients;
        suggestions = builder.suggestions;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public static class Builder
    {
        private String message;
        private String title;
        private List<String> recipients;
        private List<String> suggestions;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
