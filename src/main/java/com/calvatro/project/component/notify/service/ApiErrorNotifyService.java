/*
 * Runs one API error notification pass and returns the total error count found.
 */
package com.calvatro.project.component.notify.service;

public interface ApiErrorNotifyService {

    int notifyApiError();

}
