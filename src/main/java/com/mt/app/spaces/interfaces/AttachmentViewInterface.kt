package com.mt.app.spaces.interfaces

/**
 * Marks the views that show a media attachment of a post or message (picture, video).
 */
interface AttachmentViewInterface
