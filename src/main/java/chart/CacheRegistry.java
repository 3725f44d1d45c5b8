package chart;

class CacheRegistry {
}
