/*
 * Holds a client id and secret, an org id, a mode, four endpoint addresses and a list of linked
 * organisations, and passes them between Android components as a Parcelable. Android rebuilds
 * instances through CREATOR, which calls the protected Parcel constructor, so that constructor and
 * writeToParcel must stay in step field by field. equals and hashCode look only at the eight
 * strings, so two objects that differ only in their organisation lists are equal and hash alike.
 */
package com.evrizo.mobile.android.belrazo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import organisation.LinkedOrganisation;

/**
 * Credentials that can travel in a Parcel. The eight string fields and the linked organisations
 * are written and read in one fixed order.
 */
public class BelrazoCredentialsDTO implements Parcelable
{
	
	/**
	 * Android finds this public static field by name when unparceling; createFromParcel hands the
	 * Parcel to the protected constructor and newArray gives a typed array of the requested size.
	 */
	public static final Parcelable.Creator<BelrazoCredentialsDTO> CREATOR= new Parcelable.Creator<BelrazoCredentialsDTO>()
	{
		public BelrazoCredentialsDTO createFromParcel(Parcel in)
		{
			return new BelrazoCredentialsDTO(in);
		}
		
		public BelrazoCredentialsDTO[] newArray(int size)
		{
			return new BelrazoCredentialsDTO[size];
		}
	};
	
	@Override
	public boolean equals(Object o)
	{
		// A null argument fails instanceof, so equals(null) returns false without touching any
		// field.
		if (o instanceof BelrazoCredentialsDTO)
		{
			BelrazoCredentialsDTO belrazoCredentialsDTO = (BelrazoCredentialsDTO) o;
			
			// TextUtils.equals counts two nulls as equal but null and "" as different, so an unset
			// field never matches an empty one.
			if (!TextUtils.equals(clientId, belrazoCredentialsDTO.getClientId()))
			{
				return false;
			}
			if (!TextUtils.equals(clientSecret, belrazoCredentialsDTO.getClientSecret()))
			{
				return false;
			}
			if (!TextUtils.equals(orgId, belrazoCredentialsDTO.getOrgId()))
			{
				return false;
			}
			if (!TextUtils.equals(mode, belrazoCredentialsDTO.getMode()))
			{
				return false;
			}
			if (!TextUtils.equals(appUrl, belrazoCredentialsDTO.getAppUrl()))
			{
				return false;
			}
			if (!TextUtils.equals(wssUrl, belrazoCredentialsDTO.getWssUrl()))
			{
				return false;
			}
			if (!TextUtils.equals(apiUrl, belrazoCredentialsDTO.getApiUrl()))
			{
				return false;
			}
			if (!TextUtils.equals(jsUrl, belrazoCredentialsDTO.getJsUrl()))
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same eight fields as equals, so equal objects get equal hashes; Arrays.hashCode
		// hashes a null element as 0.
		return Arrays.hashCode(new Object[]{clientId, clientSecret, orgId, mode, appUrl, wssUrl, apiUrl, jsUrl});
	}
	
	private String clientId;
	private String clientSecret;
	private String orgId;
	private String mode;
	private String appUrl;
	private String wssUrl;
	private String apiUrl;
	private String jsUrl;
	
	private List<LinkedOrganisation> linkedOrganisations;
	
	// ------------------------------------------------------------------------
	// implementation
	// ------------------------------------------------------------------------
	
	protected BelrazoCredentialsDTO(Parcel in)
	{
		// Parcel strings carry no field names, so this order has to match writeToParcel exactly;
		// swapping two lines would quietly put, say, the secret into orgId.
		clientId = in.readString();
		clientSecret = in.readString();
		orgId = in.readString();
		mode = in.readString();
		appUrl = in.readString();
		wssUrl = in.readString();
		apiUrl = in.readString();
		jsUrl = in.readString();
		// The class loader lets the Parcel find the element class when it rebuilds each entry;
		// readArrayList returns a new list, or null when a null list was written.
		linkedOrganisations = in.readArrayList(LinkedOrganisation.class.getClassLoader());
	}
	
	/**
	 * Leaves every field null, so hasClientId is false until setClientId gets a non-empty value.
	 */
	public BelrazoCredentialsDTO()
	{
	}
	
	public String getClientId()
	{
		return clientId;
	}
	
	public String getClientSecret()
	{
		return clientSecret;
	}
	
	public String getOrgId()
	{
		return orgId;
	}
	
	public String getMode()
	{
		return mode;
	}
	
	public String getAppUrl()
	{
		return appUrl;
	}
	
	public String getWssUrl()
	{
		return wssUrl;
	}
	
	public String getApiUrl()
	{
		return apiUrl;
	}
	
	public String getJsUrl()
	{
		return jsUrl;
	}
	
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
	
	public void setClientSecret(String clientSecret)
	{
		this.clientSecret = clientSecret;
	}
	
	public void setOrgId(String orgId)
	{
		this.orgId = orgId;
	}
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	public void setAppUrl(String appUrl)
	{
		this.appUrl = appUrl;
	}
	
	public void setWssUrl(String wssUrl)
	{
		this.wssUrl = wssUrl;
	}
	
	public void setApiUrl(String apiUrl)
	{
		this.apiUrl = apiUrl;
	}
	
	public void setJsUrl(String jsUrl)
	{
		this.jsUrl = jsUrl;
	}
	
	public List<LinkedOrganisation> getLinkedOrganisations()
	{
		return linkedOrganisations;
	}
	
	public void setLinkedOrganisations(List<LinkedOrganisation> linkedOrganisations)
	{
		this.linkedOrganisations = linkedOrganisations;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * True only when clientId is neither null nor "".
	 */
	public boolean hasClientId()
	{
		return !TextUtils.isEmpty(clientId);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(clientId);
		dest.writeString(clientSecret);
		dest.writeString(orgId);
		dest.writeString(mode);
		dest.writeString(appUrl);
		dest.writeString(wssUrl);
		dest.writeString(apiUrl);
		dest.writeString(jsUrl);
		// The list goes last, after the eight strings, which is where the constructor reads it.
		dest.writeList(linkedOrganisations);
	}
	
	@Override
	public String toString()
	{
		return "BelrazoCredentialsDTO{" +
				"clientId='" + clientId + '\'' +
				", clientSecret='" + clientSecret + '\'' +
				", orgId='" + orgId + '\'' +
				", mode='" + mode + '\'' +
				", appUrl='" + appUrl + '\'' +
				", wssUrl='" + wssUrl + '\'' +
				", apiUrl='" + apiUrl + '\'' +
				", jsUrl='" + jsUrl + '\'' +
				", linkedOrganisationsList=" + linkedOrganisations +
				'}';
	}
}
