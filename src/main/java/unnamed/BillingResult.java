/*
 * Enumerates seven billing outcome codes, from OK through a generic error.
 */
package unnamed;

public enum BillingResult {
	RESULT_OK, 
	RESULT_USER_CANCELED, 
	RESULT_SERVICE_UNAVAILABLE, 
	RESULT_BILLING_UNAVAILABLE, 
	RESULT_ITEM_UNAVAILABLE, 
	RESULT_DEVELOPER_ERROR, 
	RESULT_ERROR;
}
