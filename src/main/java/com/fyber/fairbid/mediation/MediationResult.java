package com.fyber.fairbid.mediation;

/**
 * The outcome of a request that a shown ad is handed.
 */
public class MediationResult {
}
