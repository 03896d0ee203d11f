/*
 * A list of server entries under its own class name, adding nothing.
 */
package com.aws.azavpn.pojo;

import java.util.ArrayList;

public class model_from_api_pojo extends ArrayList<api_response_pojo> {
}
