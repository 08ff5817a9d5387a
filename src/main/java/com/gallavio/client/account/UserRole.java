/*
 * Keeps only a role name: the description accepted by the constructor and by fromJson is
 * discarded, and equality compares names with StringUtils.areEqual.
 */
package com.gallavio.client.account;

import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.profile.model.KnownUserRole;
import com.gallavio.util.StringUtils;

@Deprecated
public class UserRole {
	
	/**
	 * A shared default role named after KnownUserRole.NoQuota, with an empty description.
	 */
	public static UserRole defaultRole = new UserRole(KnownUserRole.NoQuota.getUserRole().getName(),"");
	private String roleName;
	
	public UserRole(String name, String description) {
		setName(name);
		setDescription(description);
	}
	
	// the description is ignored
	public void setDescription(String description) {
	}

    public void setName(String name) {
    	roleName = name;
    }

    /**
     * Both keys are required, so a missing description throws JSONException even though it is
     * dropped.
     */
    public static UserRole fromJson(JSONObject jOb) throws JSONException {			
		String name = jOb.getString("name");
		String description = jOb.getString("description");
		return new UserRole(name, description);
	}

	public String getName2() {
		return roleName;	
	}
	
	@Override
	public boolean equals(Object object) {

		if (!(object instanceof UserRole)) {
			return false;
		}
		UserRole obj = (UserRole) object;

		return StringUtils.areEqual(this.getName2(), obj.getName2());
	}
}
