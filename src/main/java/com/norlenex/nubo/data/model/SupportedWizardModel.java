/*
 * A Parcelable carrier for one wizard brand and its model groups. writeToParcel writes it and
 * CREATOR reads it back in the same field order. Detail is not Parcelable itself, so its title and
 * id array are written inline after a count.
 */
package com.norlenex.nubo.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One brand the camera wizard offers ("Nubo", "PlugNPlay"), with its groups of camera models.
 */
public class SupportedWizardModel implements Parcelable {

    public static final Creator<SupportedWizardModel> CREATOR = new Creator<SupportedWizardModel>() {
        @Override
        public SupportedWizardModel createFromParcel(Parcel in) {
            // The reads must mirror writeToParcel exactly: type, then the detail count, then a
            // title and an id array for each detail. A change to either order must be made in
            // both.
            SupportedWizardModel model = new SupportedWizardModel();
            model.type = in.readString();
            model.details = new ArrayList<>();
            // The count tells how many title and array pairs follow, so a count of 2 means four
            // reads after it.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Detail detail = new Detail();
                detail.title = in.readString();
                detail.modelIds = in.createIntArray();
                model.details.add(detail);
            }
            return model;
        }

        @Override
        public SupportedWizardModel[] newArray(int size) {
            return new SupportedWizardModel[size];
        }
    };

    private String type;
    private List<Detail> details;

    public String getType() {
        return type;
    }

    public List<Detail> getDetails() {
        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // details must not be null here, since its size is written first. A model with no groups
        // writes 0 and reads back as an empty list.
        dest.writeInt(details.size());
        for (Detail detail : details) {
            dest.writeString(detail.title);
            dest.writeIntArray(detail.modelIds);
        }
    }

    /**
     * A group of models under one title, by their device type ids.
     */
    public static class Detail {
        private String title;
        private int[] modelIds;

        public String getTitle() {
            return title;
        }

        public int[] getModelIds() {
            return modelIds;
        }
    }
}
