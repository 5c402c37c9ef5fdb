package org.melrevia.integration.spring.view.velocity;

import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity configuration
 *
 */
public interface VelocityConfig {

    /**
     * Get velocity engine instance
     *
     * @return Velocity engine
     */
    VelocityEngine getVelocityEngine();
}
