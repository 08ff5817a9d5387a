package com.gallavio.trash.sapi;

import java.io.Serializable;

/**
 * The data of a per-media-type soft-deleted count answer (TrashSapi); nothing reads its fields.
 */
public class MediaTypeItemsCountResponse implements Serializable {
}
