/*
 * Loads the permission overviews for one user, device, role and status from the service into an
 * in-memory list, and filters that list by role and status. The loading constructor builds a GET
 * URL from path segments, reads total_count and items from the reply, and turns each item into a
 * PermissionOverview. filter then picks entries using the ANY and any-administrator markers from
 * PermissionList.
 */
package com.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionOverviewList {

	// ---- ATTRIBUTES ----

	private ArrayList<PermissionOverview> items;
	/**
	 * Total reported by the server in total_count; it is not checked against the number of entries
	 * held, which getElementsCount returns.
	 */
	private int count;
	private ServiceConnection serviceConnectionContext;

	// ---- CONSTRUCTOR ----
	public PermissionOverviewList() {
		items = new ArrayList<PermissionOverview>();
	}

	public PermissionOverviewList(String username,
			String deviceId,
			String roleOnDevice,
			String statusDevice,
			ServiceConnection serviceConnectionContext) throws ServiceException,
			ServerException {
		this.serviceConnectionContext = serviceConnectionContext;
		items = new ArrayList<PermissionOverview>();

		// set end point
		String endPointUrl = ServiceConnection.getHomeUrl()
				+ "permission/overview/username/"+ username + "/deviceId/" + deviceId
				+ "/roleOnDevice/" + roleOnDevice
				+ "/status/" + statusDevice;

		// set paging params
		endPointUrl += "/offset/0/limit/" + 0x0000FFFF;

		URL url;
		try {
			url = new URL(endPointUrl);

			String jsonString = serviceConnectionContext.get(url, true);

			JSONObject json = new JSONObject(jsonString);

			this.count = json.getInt("total_count");

			// prepare JSON items
			String itemsJson = json.getString("items");

			// prepare data iteration
			JSONArray itemsArray = new JSONArray(itemsJson);
			// This local count shadows the field and holds the array length, not total_count.
			int count = itemsArray.length();

			// create PermissionOverview(s)
			for (int i = 0; i < count; i++) {
				JSONObject itemJson = itemsArray.getJSONObject(i);

				// An entry that fails to parse throws JSONException, answered below.
				this.items.add(new PermissionOverview(itemJson));
			}
		} catch (MalformedURLException e) {
			ServiceLogger.console(e.getMessage());
			// URL and JSON failures, including an entry that fails to parse, both surface as
			// ServiceException with INVALID_PARAMETERS; exceptions of other types are not caught
			// here.
			throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
		} catch (JSONException e) {
			ServiceLogger.console(e.getMessage());
			throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
		}

	}

	public PermissionOverviewList filter(String roleFilter, String statusFilter) {

		PermissionOverviewList powList = new PermissionOverviewList();

		// check  filter role if "ANY"
		Boolean isRoleFilterAny = false;
		if (null != roleFilter && 0 == roleFilter.compareTo(PermissionList.ANY)){
			isRoleFilterAny = true;
		}

		// check status filter if "ANY"
		Boolean isStatusFilterAny = false;
		if (null != statusFilter && 0 == statusFilter.compareTo(PermissionList.ANY)){
			isStatusFilterAny = true;
		}

		// check role filter if only admin
		Boolean isRoleFilterAnyAdmin = false;
		if (null != roleFilter && 0 == roleFilter.compareTo(PermissionList.DEVICE_ANY_ADMINISTRATOR)){
			isRoleFilterAnyAdmin = true;
		}

		// start filtering data
		if (isRoleFilterAny && isStatusFilterAny) {
			// With both filters ANY, this list itself is returned, not a copy, so later changes to
			// the result also change this list. Otherwise the result is a new list whose total
			// count stays 0.
			powList = this;
		}
		else {
			for ( PermissionOverview pow : this.items) {

				String powRole = pow.getRoleOnDevice();
				String powStatus = pow.getStatus();

				// role on device can be NULL
				Boolean isMatchingRole = false;
				Boolean isAdministrator = false;
				if (null != powRole) {
					if (null != roleFilter && 0 == roleFilter.compareTo(powRole)) {
						isMatchingRole = true;
					}
					if (0 == powRole.compareTo(Permission.DEVICE_SUPERA) ||
							0 == powRole.compareTo(Permission.DEVICE_ADMINISTRATOR)) {

						isAdministrator = true;
					}

				}

				// status can be NULL
				Boolean isMatchingStatus = false;
				if (null != powStatus) {
					if (null != statusFilter && 0 == statusFilter.compareTo(powStatus)) {
						isMatchingStatus = true;
					}
				}

				// An entry is kept in four cases. The role is ANY and the status matches. The
				// status is ANY and the role matches. Both match. Or the role filter is the
				// any-administrator marker and the entry is SuperA or administrator, whatever its
				// status. A null filter or a null entry field never matches, so filter(null, null)
				// yields an empty list.
				if ((isRoleFilterAny && isMatchingStatus)
						|| (isStatusFilterAny && isMatchingRole)
						|| (isMatchingStatus && isMatchingRole)
						|| (isRoleFilterAnyAdmin && isAdministrator)) {

					powList.items.add(pow);

				}
			}
		}
		return powList;
	}

	// ---- GETTER(S) ----
	public int getTotalCount() {
		return this.count;
	}

	public int getElementsCount() {
		return this.items.size();
	}

	public ArrayList<PermissionOverview> getItems() {
		// Returns the backing list, so changes to it change this object.
		return this.items;
	}

	public PermissionOverview getItem(int i) {
		return this.items.get(i);
	}

	public void removeItem(int i) {
		this.items.remove(i);
	}

	// --- SETTER(S) ---
	public void add(PermissionOverview pow) {
		this.items.add(pow);
	}

	public void addAll(ArrayList<PermissionOverview> powList) {
		this.items.addAll(powList);
	}

}
