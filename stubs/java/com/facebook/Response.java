// Stand-in for the Facebook SDK 3.x graph response.
package com.facebook;

public class Response {
}
