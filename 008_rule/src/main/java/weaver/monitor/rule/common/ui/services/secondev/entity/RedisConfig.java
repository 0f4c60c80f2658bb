package weaver.monitor.rule.common.ui.services.secondev.entity;

public class RedisConfig {

}
