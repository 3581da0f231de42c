/*
 * Body with a single free-form string value and no predefined constants.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

public class PutSystemConfigsInitializedFlagRequest {
    public String value;
}
