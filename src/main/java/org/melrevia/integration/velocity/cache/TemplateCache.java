package org.melrevia.integration.velocity.cache;

/**
 * Velocity template cache
 *
 */
public interface TemplateCache {

    /**
     * Set cache with key-value
     *
     * @param key Cache key
     * @param object Cache value
     * @param expire Expired time second
     */
    void set(String key, Object object, int expire);

    /**
     * Get cache with key
     *
     * @param key Key of cache
     * @return Value
     */
    Object get(String key);

    /**
     * Invalidate cache
     *
     * @param key Cache key
     */
    void invalidate(String key);
}
