package helpers;

import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;

/**
 * The campaign the player shows now and the one whose schedule starts next; either may be null.
 */
public class CampaignState {
    private final CampaignPreferences currentCampaign;
    private final CampaignPreferences nextCampaign;

    public CampaignState(CampaignPreferences currentCampaign, CampaignPreferences nextCampaign) {
        this.currentCampaign = currentCampaign;
        this.nextCampaign = nextCampaign;
    }

    public CampaignPreferences getCurrentCampaign() {
        return currentCampaign;
    }

    public CampaignPreferences getNextCampaign() {
        return nextCampaign;
    }
}
