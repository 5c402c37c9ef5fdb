package org.melrevia.integration.velocity.cache;

import org.melrevia.data.cache.redis.RedisCache;

/**
 * Redis template cache
 *
 */
public final class RedisTemplateCache implements TemplateCache {

    /**
     * Redis cache
     */
    private static RedisCache redisCache;

    /**
     * Constructor
     *
     * @param cacheProxy Redis cache
     */
    public RedisTemplateCache(RedisCache cacheProxy) {
        redisCache = cacheProxy;
    }

    /**
     * Set cache with key-value
     *
     * @param key Cache key
     * @param object Cache value
     * @param expire Expired time second
     */
    @Override
    public void set(String key, Object object, int expire) {
        redisCache.set(key, object, expire);
    }

    /**
     * Get cache with key
     *
     * @param key Key of cache
     * @return Value
     */
    @Override
    public Object get(String key) {
        return redisCache.get(key);
    }

    /**
     * Invalidate cache with key
     *
     * @param key Cache key
     */
    @Override
    public void invalidate(String key) {
        redisCache.del(key);
    }

}
