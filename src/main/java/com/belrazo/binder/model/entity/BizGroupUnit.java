/*
 * Represents a node in an organization unit tree. getParent builds a new unit from the "parent" id
 * on every call. getSubUnits asks the server for child units and merges them by id into a list
 * kept on this instance. The order number defaults to Float.MAX_VALUE when unset.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class BizGroupUnit extends EntityBase {

    /**
     * Only grows. Units are merged in by id and never removed, so a child that the server no
     * longer lists stays in the list.
     */
    private List<BizGroupUnit> subUnits;

    public String getUnitId() {
        return getProperty("id");
    }

    /**
     * Makes a new unit on every call, even when "parent" is empty, so the caller gets a unit whose
     * id may be empty.
     */
    public BizGroupUnit getParent() {
        String parentId = getProperty("parent");
        BizGroupUnit parentUnit = new BizGroupUnit();
        parentUnit.setObjectId(getObjectId());
        parentUnit.setId(parentId);
        return parentUnit;
    }

    /**
     * Returns the same list instance that the callback adds to. Units already cached are found by
     * findSubUnit and not added twice.
     */
    public List<BizGroupUnit> getSubUnits() {
        if (subUnits == null) {
            subUnits = new ArrayList<BizGroupUnit>();
        }

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(super.getObjectId());
        request.setItemId(super.getId());
        request.addDataItem("property", "org_units");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String inputToken) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> datasWithKey = datas.datasWithKey("org_units");
                        for (JsonResponseData data : datasWithKey) {
                            String unitId = data.stringValueWithKey("id");
                            //查看缓存是否存在相同Unit节点
                            BizGroupUnit unit = findSubUnit(unitId);
                            if (unit == null) {
                                unit = new BizGroupUnit();
                                unit.setObjectId(getObjectId());
                                unit.setId(unitId);
                                subUnits.add(unit);
                            }
                        }
                    }
                }
            }
        });
        return subUnits;
    }


    /**
     * Searches the cache linearly by id and returns null when the cache is empty or has no match.
     */
    private BizGroupUnit findSubUnit(String unitId) {
        if (subUnits != null && !subUnits.isEmpty()) {
            for (BizGroupUnit groupUnit : subUnits) {
                if (StringUtils.equals(groupUnit.getId(), unitId)) {
                    return groupUnit;
                }
            }
        }
        return null;
    }

    public String getName() {
        return getProperty("name");
    }

    public float getOrderNumber() {
        // When the property is missing, the default Float.MAX_VALUE is returned, which is greater
        // than any value that is actually set.
        return getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}
