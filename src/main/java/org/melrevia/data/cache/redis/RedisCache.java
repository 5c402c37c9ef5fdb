package org.melrevia.data.cache.redis;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;

import redis.clients.jedis.UnifiedJedis;

/**
 * Redis cache
 * Stores serialized values in Redis under string keys with an expire time
 *
 */
public class RedisCache {

    private final UnifiedJedis jedis;

    /**
     * Constructor
     *
     * @param jedis Redis client, for example a JedisPooled
     */
    public RedisCache(UnifiedJedis jedis) {
        this.jedis = jedis;
    }

    /**
     * Set the serialized value with key, expiring after the given seconds
     *
     * @param key Cache key
     * @param value Cache value, must be serializable
     * @param expireSeconds Expired time second
     */
    public void set(String key, Object value, int expireSeconds) {
        jedis.setex(bytes(key), expireSeconds, SerializationUtils.serialize((Serializable) value));
    }

    /**
     * Get value with key
     *
     * @param key Cache key
     * @return Value, null if the key does not exist
     */
    public Object get(String key) {
        byte[] value = jedis.get(bytes(key));
        return Objects.isNull(value) ? null : SerializationUtils.deserialize(value);
    }

    /**
     * Get value of the given type with key
     *
     * @param key Cache key
     * @param type Value type
     * @param <T> Value type
     * @return Value, empty if the key does not exist or holds another type
     */
    public <T> Optional<T> get(String key, Class<T> type) {
        return Optional.ofNullable(get(key)).filter(type::isInstance).map(type::cast);
    }

    /**
     * Delete key
     *
     * @param key Cache key
     * @return True if a key was removed
     */
    public boolean del(String key) {
        return jedis.del(bytes(key)) > 0;
    }

    /**
     * Set the expire time of key
     *
     * @param key Cache key
     * @param seconds Expired time second
     * @return True if the key exists
     */
    public boolean expire(String key, int seconds) {
        return jedis.expire(bytes(key), seconds) > 0;
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
