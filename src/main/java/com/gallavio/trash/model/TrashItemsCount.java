package com.gallavio.trash.model;

import java.io.Serializable;

/**
 * The data of the trash count answer (TrashSapi.getItemsCount); nothing reads its fields.
 */
public class TrashItemsCount implements Serializable {
}
