/*
 * Describes one row of a profile screen: a Property with its default editability, sensitivity and
 * optional icon, plus the row's title, description and its own editable State.
 */
package com.gallavio.client.controller;

import common.Optional;
import resources.IconResources;

public class ProfileProperty  {

	public enum State {
		EDITABLE,
		UNEDITABLE
	}

	public enum Property {
		USERID(State.UNEDITABLE, false, Optional.empty()),
		FIRSTNAME(State.EDITABLE, false, Optional.of(IconResources.USER_ICON)),
		LASTNAME(State.EDITABLE, false, Optional.of(IconResources.USER_ICON)),
		PHONENUMBER(State.EDITABLE, true, Optional.of(IconResources.PHONE_ICON)),
		EMAIL(State.EDITABLE, true, Optional.of(IconResources.KEY_ICON));

		private final State state;
		private final Optional<Integer> iconResId;
		private final boolean sensitive;

		/**
		 * Returns the user icon whatever the property is.
		 */
		public static Integer getHiddenIcon() {
		    return IconResources.USER_ICON;
		}

		Property(State defaultState, boolean sensitive, Optional<Integer> iconResId) {
			this.state = defaultState;
			this.sensitive = sensitive;
			this.iconResId = iconResId;

		}
		public State getDefaultState() {
			return state;
		}
		public Optional<Integer> getIconResId() { return iconResId; }
		public boolean isSensitive() { return sensitive; }
	}

	/**
	 * The state passed here can differ from property.getDefaultState(); isEditable uses only this
	 * instance state.
	 */
	public ProfileProperty(Property property, String title, String description,  State state) {
		this.property = property;
		this.title = title;
		this.description = description;
		this.state = state;
	}

	public String getTitle() {
		return title;
	}
	/**
	 * Delegates to the property, so all rows of the same Property share its icon; USERID has none.
	 */
	public Optional<Integer> getIconResId2() {
		return getProperty().getIconResId();
	}

	public Property getProperty() {
		return property;
	}
	public String getDescription() {return description; }

	public boolean isEditable() {
		return state == State.EDITABLE;
	}




	private Property property;
	private String title, description;
	private State state;
}
