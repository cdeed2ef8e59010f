package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import json.JsonField;
import json.JsonKey;

/**
 * Root of the push settings JSON. getClients returns the "client" list, which is null unless
 * assigned.
 */
public class BelrazoPushSettings {

	@JsonField
	@JsonKey("configuration_version")
	private java.lang.String configurationVersion;

	@JsonField
	@JsonKey("project_info")
	private ProjectInfo projectInfo;

	@JsonField
	@JsonKey("client")
	private List<Client> client = null;

	public List<Client> getClients() {
		return client;
	}

	public ProjectInfo getProjectInfo() {
		return projectInfo;
	}

}
