/*
 * Request body with no fields, for hub calls that carry no data.
 */
package io.dorrirel.comma.api.requests;

public class EmptyRequest {
}
