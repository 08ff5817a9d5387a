/*
 * Carries what a promoted-plan screen shows: a load Status and, once a plan is retrieved, the
 * plan, its description, title, feature list and whether it is promoted. The no-argument
 * constructor leaves every field unset so setters can fill them. The plan constructor fills
 * everything and marks the status RETRIEVED.
 */
package com.gallavio.client.controller;

import com.gallavio.subscription.model.Plan;
import com.gallavio.util.StringUtils;

import java.util.List;

import messages.MessageLookup;

public class PromotedPlanScreenUpdate {

	public static class VisibleFeature {
		public enum Icon {
			UNLIMITED_STORAGE,
			LIMITED_STORAGE,
			EDIT_PICTURES,
			FACES,
			MONTAGES,
			BACKUP,
			TAGGING,
			TRANSCODING,
			ANTIVIRUS,
			SECURELINK,
			VIEWANDEDIT,
			PDFVIEWER,
			VERSIONING,
			DESKTOP,
			COLLAGE,
			UNDEFINED
		}

		private String name;
		private String description;
		private Icon icon;

		public VisibleFeature(String name, String description, Icon icon, List<String> items) {
			this.name = name;
			this.description = description;
			this.icon = icon;
			checkItems(items);
		}

		public void checkItems(List<String> items) {
			if (items != null) {
				items.size();
			}
		}

		public Icon getIcon() {
			return icon;
		}

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		/**
		 * Equality uses name and description only, so two features with different icons compare
		 * equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (super.equals(obj)) {
				return true;
			}
			if (!(obj instanceof VisibleFeature)) {
				return false;
			}
			VisibleFeature otherFeature = (VisibleFeature) obj;
			return StringUtils.areEqual(getDescription(), otherFeature.getDescription()) &&
					StringUtils.areEqual(getName(), otherFeature.getName());
		}

	}
	public enum Status {
		NO_CONNECTION,
		LOADING,
		RETRIEVED,
		ERROR
	}
	private Plan plan;
	private String title;
	private String description;
	private Status status;
	private List<VisibleFeature> features;
	private boolean promoted;


	public String getDescription() {
		return description;
	}
	public Plan getPlan() {
		return plan;
	}
	public Status getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public List<VisibleFeature> getFeatures() {
		return features;
	}
	public boolean isPromoted() {
		return promoted;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public void setPlan(Plan plan) {
		this.plan = plan;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setFeatures(List<VisibleFeature> visibleFeatures) {
		this.features = visibleFeatures;
	}

	/**
	 * Leaves status null and promoted false; promoted has no setter, so only the plan constructor
	 * can set it.
	 */
	public PromotedPlanScreenUpdate() {
		super();
	}
	public PromotedPlanScreenUpdate(Plan plan, List<VisibleFeature> features, boolean promoted) {
		super();

		setStatus(Status.RETRIEVED);

		setPlan(plan);
		// A null plan throws NullPointerException here.
		setDescription(plan.getDescription());
		setFeatures(features);

		MessageLookup messageLookup = Controller.getInstance().getSourceManager();
		String title = Controller.getInstance().getSourceManager().getString("promoted_plan_upgrade_title");

		// The template and the app name both come from the controller's source manager. Example:
		// "Get ${PLAN} for ${APP_NAME}" with app name "MyApp" and display name "Premium" becomes
		// "Get Premium for MyApp".
		title = StringUtils.replaceAll(title, "${APP_NAME}", messageLookup.getString("app_name"));

		title = StringUtils.replaceAll(title, "${PLAN}", plan.getDisplayname());

		setTitle(title);

		this.promoted = promoted;
	}

}
