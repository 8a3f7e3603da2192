package com.syvinor.shake.internal;

/**
 * Turns a picked file's URI into an attachment.
 */
public interface UriResolver {
    FeedbackAttachment resolve(String uri);
}
