/*
 * Root Gson model of the push settings JSON: a configuration version, the project info and the
 * client array; the list stays null, not empty, when "client" is absent.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BelrazoPushSettings {

	@Expose
	@SerializedName("configuration_version")
	private java.lang.String configurationVersion;

	@Expose
	@SerializedName("project_info")
	private ProjectInfo projectInfo;

	@Expose
	@SerializedName("client")
	private List<Client> client = null;

	public List<Client> getClients() {
		return client;
	}

	public ProjectInfo getProjectInfo() {
		return projectInfo;
	}

}
