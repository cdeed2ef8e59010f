/*
 * Represents a bot whose name and url are kept in fields rather than read from properties. The
 * picture url is resolved from the url through the profile interactor's readAppResource and stored
 * when that read completes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import util.StringUtils;

public class Bot extends EntityBase {

    private String name;
    private String url;
    private String pictureUrl;

    public String getName() {
        return name;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Each call with a non-empty url starts a new read. The method returns the value stored
     * earlier, which is null until a read has completed. Errors are ignored and leave the previous
     * value unchanged.
     */
    public String getPictureUrl() {

        if (!StringUtils.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().readAppResource(url, new Interactor.Callback<String>() {
                @Override
                public void onError(int errCode, String message) {

                }

                @Override
                public void onCompleted(String result) {
                    Bot.this.pictureUrl = result;
                }
            });
        }
        return pictureUrl;
    }

    @Override
    public String toString() {
        // Includes only the name and url. pictureUrl is left out.
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
