-- Schema of the platform database (H2, MODE=MYSQL, DATABASE_TO_LOWER). Run at every start by
-- spring/core-datasource.xml; every statement leaves existing tables and rows alone.

create table if not exists app_info (
    app_name varchar(4000),
    id varchar(64) primary key,
    enable int
);

create table if not exists around_server (
    id varchar(64) primary key,
    show_name varchar(4000),
    type varchar(4000),
    ip varchar(4000),
    port varchar(4000),
    username varchar(4000),
    password varchar(4000),
    task_id varchar(4000),
    machine_id varchar(4000),
    install_type varchar(4000),
    deleted int
);

-- the around services as a migration backup left them (StartMigrationService.bakBasicData fills it; the migration
-- screens read it before any backup)
create table if not exists around_server_migration as select * from around_server where 1 = 0;

create table if not exists arthas_port (
    id varchar(64) primary key,
    port int
);

create table if not exists arthas_retransform_record (
    create_time timestamp,
    classreference varchar(4000),
    server_id varchar(4000),
    linenum int,
    logcontent varchar(1000000),
    content_linecount int,
    client_ip varchar(4000),
    creator varchar(4000)
);

create table if not exists asprof_task (
    type varchar(4000),
    value_asprof varchar(1000000),
    value varchar(1000000),
    log_num varchar(1000000),
    status varchar(4000),
    id bigint primary key,
    start_time timestamp,
    end_time timestamp,
    freq varchar(4000),
    cpu varchar(4000),
    parameter varchar(1000000),
    show_value varchar(1000000)
);

create table if not exists card (
    id varchar(64) primary key,
    show_name varchar(4000),
    card_type varchar(1000000)
);

create table if not exists card_grid (
    enable int,
    grid_id varchar(4000),
    id varchar(64) primary key,
    card_id varchar(4000),
    def int,
    create_time timestamp,
    modify_time timestamp
);

-- CloudupgradeMapper creates it after a failed first read; shipped so that the first read answers
create table if not exists cloud_upgrade (
    id int auto_increment primary key,
    taskid varchar(64),
    upgrade_service_name varchar(3000),
    downloadid varchar(100),
    upgrade_step varchar(10),
    canclestatus varchar(10),
    create_time timestamp
);

create table if not exists common_detect (
    time timestamp
);

create table if not exists concurrent_info (
    id bigint auto_increment primary key,
    serverid varchar(4000),
    info_time timestamp,
    thread_count int,
    user_thread_count int,
    weaver_thread_count int,
    idle_thread_count int,
    deadlock_count int
);

create table if not exists config_check_result (
    groupname varchar(4000),
    project varchar(4000),
    ip varchar(4000),
    servername varchar(4000),
    filename varchar(4000),
    itemname varchar(4000),
    itemvalue varchar(4000),
    recommendedvalue varchar(4000),
    msg varchar(4000),
    flag varchar(4000),
    color varchar(4000),
    create_time timestamp
);

create table if not exists config_fix_history (
    groupname varchar(4000),
    project varchar(4000),
    ip varchar(4000),
    servername varchar(4000),
    filename varchar(4000),
    itemname varchar(4000),
    itemvalue varchar(4000),
    recommendedvalue varchar(4000),
    result varchar(4000),
    create_time timestamp
);

create table if not exists connection_db (
    ip varchar(4000),
    port int,
    driver varchar(4000),
    db_type varchar(4000),
    id int auto_increment primary key,
    url varchar(4000),
    db_instance varchar(4000),
    db_name varchar(4000),
    account varchar(4000),
    password varchar(4000),
    enable varchar(4000),
    db_id varchar(4000),
    default_name varchar(4000)
);

create table if not exists container_restart_info (
    server_name varchar(4000),
    id varchar(64) primary key,
    state int,
    last_time timestamp,
    cron varchar(4000),
    node_num int,
    date varchar(4000),
    times varchar(4000)
);

create table if not exists database_server_info (
    machine_id varchar(4000),
    serverport varchar(4000),
    server_dir varchar(4000),
    db_type varchar(4000),
    deploy_type varchar(4000),
    server_name varchar(4000),
    show_name varchar(4000),
    same_with_monitor_db boolean,
    enable int,
    serverstatus int,
    id varchar(64) primary key,
    monitorstatus int
);

create table if not exists dbseting (
    paw varchar(4000),
    name varchar(4000),
    sourceip varchar(4000)
);

create table if not exists dbsetting (
    isnow int,
    db_name varchar(4000),
    id varchar(64) primary key,
    url varchar(4000),
    db_type varchar(4000),
    sourceip varchar(4000),
    name varchar(4000),
    major varchar(4000),
    paw varchar(4000)
);

create table if not exists dm_data (
    db_name varchar(4000),
    current_connects varchar(4000),
    connect_acitve varchar(4000),
    connect_idle varchar(4000),
    net_receive_mb varchar(4000),
    net_send_mb varchar(4000),
    select_cnt varchar(4000),
    insert_cnt varchar(4000),
    delete_cnt varchar(4000),
    update_cnt varchar(4000),
    blocked_cnt varchar(4000),
    sql_time varchar(1000000),
    query_start varchar(4000),
    username varchar(4000),
    state varchar(4000),
    client_type varchar(4000),
    client_addr varchar(4000),
    query_sql varchar(1000000),
    query_sql2 varchar(1000000),
    cnt varchar(4000),
    create_time varchar(4000)
);

create table if not exists download_logtype (
    isdelete varchar(4000),
    id bigint auto_increment primary key,
    logtype varchar(4000),
    serverip varchar(4000),
    logpath varchar(4000),
    logflag varchar(4000),
    first_storage_time timestamp,
    modify_time timestamp,
    status int
);

create table if not exists e10druidpoolinfo (
    name varchar(4000),
    id varchar(64) primary key,
    info_time varchar(4000),
    activecount varchar(4000),
    initialsize varchar(4000),
    maxactive varchar(4000)
);

create table if not exists entity_disk (
    ip varchar(4000),
    create_time varchar(4000),
    total int,
    used int,
    unused int,
    percentage decimal(20,4),
    shell_path varchar(4000)
);

create table if not exists es_data (
    query_ave double,
    query_total bigint,
    query_time_in_millis bigint,
    write_ave double,
    index_total bigint,
    index_time_in_millis bigint,
    ip varchar(4000),
    create_time varchar(4000),
    status varchar(4000),
    active_shards int,
    unassigned_shards int,
    active_primary_shards int,
    relocating_shards int,
    nodekey varchar(4000),
    number_of_nodes varchar(4000),
    data_nodes varchar(1000000),
    fetch_time_in_millis bigint
);

create table if not exists event_info (
    info_time varchar(4000),
    cluster_id varchar(4000),
    version varchar(4000),
    event_name varchar(4000),
    result varchar(4000),
    event_type varchar(4000),
    event_desc varchar(4000),
    problem_group varchar(4000),
    event_client_desc varchar(4000),
    event_file_path varchar(4000),
    option_id varchar(4000),
    servername varchar(4000),
    warn_name varchar(4000),
    id bigint auto_increment primary key,
    event_level int,
    signature varchar(4000)
);

create table if not exists file_monitor_detail (
    serverid varchar(4000),
    servername varchar(4000),
    md5 varchar(4000),
    status int,
    filename varchar(4000),
    filepath varchar(4000),
    compareflag varchar(4000),
    checkdata varchar(4000),
    bakfield1 varchar(4000),
    id bigint auto_increment primary key,
    bakfield2 varchar(4000)
);

create table if not exists file_monitor_whitelist (
    servernamelist varchar(4000),
    dirlist varchar(4000),
    filenamelist varchar(4000),
    deleted int,
    createtime timestamp,
    bakfield varchar(4000),
    id bigint auto_increment primary key
);

create table if not exists fusion_server_database (
    fusion_table varchar(4000),
    fusion_type int,
    task_id varchar(4000),
    db_name varchar(4000)
);

create table if not exists fusion_server_db (
    datasource_name varchar(1000000),
    url varchar(4000),
    server_name varchar(4000),
    ip varchar(4000),
    id varchar(64) primary key,
    ds_name varchar(4000),
    db_type varchar(4000),
    driver varchar(4000),
    username varchar(4000),
    password varchar(4000),
    task_id varchar(4000),
    enable_split_db int
);

create table if not exists fusion_server_task_step (
    task_id varchar(4000),
    upgrade_task_id varchar(4000),
    params varchar(1000000),
    success int,
    operation varchar(4000),
    enable int,
    modify_time timestamp,
    create_time timestamp,
    id varchar(64) primary key,
    install_task_id varchar(4000),
    step_name varchar(4000)
);

create table if not exists front_resource (
    id varchar(64) primary key,
    page_url varchar(4000),
    resource_url varchar(4000),
    resource_module varchar(4000),
    resource_type varchar(4000),
    resource_hash varchar(4000),
    resource_size bigint,
    allinone_pack_name varchar(4000),
    request_start_time timestamp,
    delete_type int default 0,
    update_time timestamp default current_timestamp
);

create table if not exists front_resource_page_list (
    id bigint primary key,
    page_url varchar(4000),
    page_hash varchar(4000),
    delete_type int default 0,
    update_time timestamp default current_timestamp
);

create table if not exists grid (
    id varchar(64) primary key,
    parent_x int,
    parent_y int,
    enable int,
    def int,
    create_time timestamp,
    modify_time timestamp
);
-- the card catalogue: one card per data operation that CardDataSocketRule pushes to the dashboard (card_type: the
-- operation, also the name of its icon dashboard/icons/<card_type>.png), each in a default cell (grid, card_grid def 1)
-- that getDashBoardCards offers
insert into card (id, show_name, card_type) select v.id, v.name, v.id from (values
    ('getMonitorStatus', '代理状态'),
    ('getServerStatus', '服务状态'),
    ('getSystemInfo', '系统信息'),
    ('getOptionLog', '操作日志'),
    ('getWarnStatistics', '告警统计'),
    ('getWarnList', '告警列表'),
    ('getCpuTop', 'CPU使用率Top'),
    ('getMemInfoTop', '内存使用率Top'),
    ('getEntityDiskTop', '磁盘使用率Top'),
    ('getRedisTop', 'Redis Top'),
    ('getDBTimeTop', '数据库耗时Top'),
    ('httpAverageResponseTimeTop', 'HTTP接口平均响应时间Top'),
    ('httpApiTopHistogram', 'HTTP虚拟资源Top'),
    ('httpQpiTop', 'HTTP接口访问量Top'),
    ('dubboProviderAverageResponseTimeTop', 'Dubbo Provider平均响应时间Top'),
    ('dubboConsumerAverageResponseTimeTop', 'Dubbo Consumer平均响应时间Top'),
    ('dubboApiTop', 'Dubbo虚拟资源Top'),
    ('sqlTimeTop', 'SQL执行平均时间Top')
) v(id, name) where not exists (select 1 from card c where c.id = v.id);
insert into grid (id, parent_x, parent_y, enable, def, create_time, modify_time) select c.id, 1686, 936, 1, 1, current_timestamp, current_timestamp
from card c where not exists (select 1 from grid g where g.id = c.id);
insert into card_grid (id, grid_id, card_id, enable, def, create_time, modify_time) select c.id, c.id, c.id, 1, 1, current_timestamp, current_timestamp
from card c where not exists (select 1 from card_grid cg where cg.id = c.id);

create table if not exists i18n_cndesc_temp (
    id varchar(64) primary key,
    cndesc varchar(4000)
);

create table if not exists i18n_sqlupgradeloginfo (
    create_time varchar(4000),
    scriptname varchar(4000),
    delete_type int
);

create table if not exists jvm_mem_info (
    sc double,
    su double,
    ec double,
    eu double,
    oc double,
    ou double,
    pc double,
    pu double,
    mc double,
    mu double,
    ygc double,
    ygct double,
    fgc double,
    fgct double,
    serverid varchar(64),
    info_time varchar(32),
    ip varchar(64)
);

create table if not exists jvm_mem_info_jstate (
    info_time varchar(4000)
);

create table if not exists large_directory_info (
    ip varchar(4000),
    info_time timestamp,
    count bigint,
    path varchar(4000)
);

create table if not exists large_file_statistic_info (
    ip varchar(4000),
    info_time timestamp,
    statistics_info varchar(1000000)
);

create table if not exists linux_message_content (
    ip varchar(4000),
    info_time timestamp,
    content varchar(1000000)
);

create table if not exists linux_top_info (
    ip varchar(4000),
    create_time timestamp,
    top_info varchar(1000000),
    info_time varchar(4000)
);

create table if not exists load_avg_info (
    info_time timestamp,
    ip varchar(4000),
    loadavg1 varchar(4000),
    loadavg5 varchar(4000),
    loadavg15 varchar(4000),
    active varchar(4000),
    total int,
    last_pid varchar(4000)
);

create table if not exists logging_level_config (
    time timestamp,
    id varchar(64) primary key,
    server_name varchar(200),
    logger_name varchar(500),
    level varchar(20),
    old_level varchar(20)
);

create table if not exists logmanagerinfo (
    serverid varchar(4000),
    istimmer varchar(4000),
    cleartime varchar(4000),
    lognum int,
    clearlog varchar(4000),
    nextcheck varchar(4000)
);

create table if not exists machine_cpu_top_data (
    path varchar(4000),
    ip varchar(4000),
    pid varchar(4000),
    server_name varchar(4000),
    cpu_percent varchar(4000),
    create_time varchar(4000)
);

create table if not exists machine_info (
    enable varchar(4000),
    ip varchar(4000),
    id varchar(64) primary key,
    sort_order int,
    machine_name varchar(4000),
    machine_type varchar(4000),
    monitor_dir varchar(4000),
    jdk_home varchar(4000),
    is_cent_os varchar(4000),
    is_container_deploy int
);

create table if not exists merge_module (
    service_include varchar(4000),
    deleted int,
    task_id varchar(4000),
    service_name varchar(4000),
    status int,
    id int auto_increment primary key,
    module_name varchar(4000),
    module_include varchar(4000),
    service_old_desc varchar(4000),
    service_new_desc varchar(4000),
    db_name varchar(4000),
    db_include varchar(4000),
    merge_memory int,
    memory int
);

create table if not exists micro_server (
    id varchar(64) primary key,
    `desc` varchar(4000),
    init_xmx bigint,
    is_need int,
    dependent_service varchar(4000),
    front_module varchar(4000),
    project_type varchar(4000),
    is_eb_alone int default 0,
    cross_db int default 0,
    include_eb int default 0,
    `group` varchar(4000),
    create_time timestamp,
    task_id varchar(4000),
    module varchar(4000),
    server_name varchar(4000),
    chinese_name varchar(4000),
    update_time timestamp,
    package_name varchar(4000),
    is_merge int,
    deleted int,
    data_id varchar(4000),
    main_db varchar(4000),
    product_name varchar(4000),
    if_merge varchar(50),
    if_allinone varchar(50)
);

create table if not exists micro_server_detail (
    group_name varchar(4000),
    server_id varchar(4000),
    main_db varchar(4000),
    server_name varchar(4000),
    task_id varchar(4000),
    data_id varchar(1000000),
    server_name_parent varchar(4000),
    id varchar(64) primary key,
    update_time timestamp,
    deleted int default 0,
    package_name varchar(4000)
);

create table if not exists model (
    enable int,
    show_name varchar(4000),
    model_desc varchar(1000000),
    def int,
    id varchar(64) primary key,
    height varchar(4000),
    width varchar(4000),
    create_time timestamp,
    modify_time timestamp,
    name varchar(4000)
);

create table if not exists model_grid (
    enable int,
    model_id varchar(4000),
    id varchar(64) primary key,
    grid_id varchar(4000),
    create_time timestamp,
    modify_time timestamp,
    def int
);

create table if not exists model_grid_card (
    id varchar(64) primary key,
    card_grid_id varchar(4000),
    model_grid_id varchar(4000),
    create_time timestamp,
    modify_time timestamp,
    def int,
    enable int
);

create table if not exists mongodb_data (
    ip varchar(4000),
    mongodb_version varchar(4000),
    uptime varchar(4000),
    resident int,
    mongodb_virtual int,
    mongodb_current int,
    available int,
    locks_w bigint,
    evicted int,
    current_queue_total int,
    regular varchar(4000),
    create_time varchar(4000)
);

create table if not exists module_ele_task (
    id bigint not null primary key,
    create_time varchar(200) not null,
    node_ip varchar(200) not null,
    state varchar(50) default null,
    taskid varchar(50) default null,
    module varchar(100) default null
);

create table if not exists monitor_check (
    id bigint auto_increment primary key,
    event_name varchar(4000),
    create_time timestamp
);

create table if not exists monitor_data_source (
    id varchar(64) primary key,
    condition_fields varchar(4000),
    time_field varchar(4000),
    table_name varchar(4000),
    fields varchar(4000),
    query_sql varchar(1000000),
    class_name varchar(4000),
    type varchar(4000),
    query_way int,
    datasource_name varchar(1000000),
    result_type int,
    enable int
);
-- one data source per warning class of rule-common (weaver.monitor.rule.common.dfault.warn, made by name by
-- MonitorDataSourceOperating, query_way 1); condition_fields is the key the class reads (a server id or a machine
-- id), result_type 1 number, 2 true/false, 3 text
insert into monitor_data_source (id, datasource_name, condition_fields, result_type, class_name, type, query_way, enable)
select v.id, v.name, v.cf, v.rt, concat('rule-common/weaver.monitor.rule.common.dfault.warn.', v.id), 'dfa', 1, 1 from (values
    ('AppAccessStatusWarning', '服务访问状态告警', 'SERVERID', 2),
    ('AppDbConnectWarning', '应用连接数据库失败', 'SERVERID', 3),
    ('AppStopStatusWarning', '服务异常停止告警', 'server_id', 2),
    ('AroundServerStatusWarning', '周边服务状态异常告警', 'SERVERID', 2),
    ('CheckInnerContainerMysql', '内置容器化数据库异常', null, 3),
    ('CommonTableCheckWarning', '公共表检查', null, 2),
    ('CoreConfigWarning', '服务核心配置文件发生变动', 'SERVERID', 3),
    ('CoreConfigWarningRecover', '服务核心配置文件修改告警恢复', 'SERVERID', 3),
    ('CpuServerWarning', '服务器cpu使用率(%)', 'machine_id', 1),
    ('DMLastAnalyzedWarning', '达梦数据库统计信息未更新', null, 3),
    ('DataBaseTableSizeWarning', '数据库表大小告警(GB)', null, 1),
    ('DiskReadServerWarning', '服务器磁盘读取速度(kb/s)', 'machine_id', 1),
    ('DiskSystemGenDirWarnData', '项目缓存盘空间使用率(%)', 'machine_id', 3),
    ('DiskWarnData', '服务器磁盘空间使用率(%)', 'machine_id', 1),
    ('DiskWriteServerWarning', '服务器磁盘写入速度(kb/s)', 'machine_id', 1),
    ('EsHealthWarning', 'ES健康状态异常', 'SERVERID', 3),
    ('EsMemWarning', 'ES内存百分比(%)', 'SERVERID', 1),
    ('EsReadTimeWarning', 'ES查询平均耗时(ms)', 'SERVERID', 1),
    ('EsWriteTimeWarning', 'ES写入平均耗时(ms)', 'SERVERID', 1),
    ('JvmOOMWarning', 'JVM内存溢出告警', 'SERVERID', 2),
    ('LoadAvgServerWarning', '服务器负载', 'machine_id', 1),
    ('LogKeywordWarning', '日志关键字告警', 'SERVERID', 3),
    ('LoginCountServerWarning', '服务器登录用户数', 'machine_id', 1),
    ('MemServerWarning', '服务器内存使用率(%)', 'machine_id', 1),
    ('MonitorAgentLoseWarning', '代理失联告警', 'machine_id', 2),
    ('MqMemWarning', 'RabbitMQ内存百分比(%)', 'SERVERID', 1),
    ('MqMessageTotalWarning', 'RabbitMQ队列消息数', 'SERVERID', 1),
    ('MysqlBinLogFormatWarning', 'mysql binlog格式异常', null, 2),
    ('MysqlBinLogWarning', 'mysql binlog未开启', null, 2),
    ('MysqlLogWarning', 'mysql数据库日志状态', null, 2),
    ('MysqlMasterSalveSyncWarning', 'mysql主从同步异常', null, 2),
    ('MysqlThreadWarning', 'Mysql线程数', null, 1),
    ('NacosAccessLogWarning', 'Nacos-AccessLog被开启', 'SERVERID', 2),
    ('NetReadServerWarning', '服务器网络接收速度(kb/s)', 'machine_id', 1),
    ('NetWriteServerWarning', '服务器网络发送速度(kb/s)', 'machine_id', 1),
    ('NfsDirPermissionsWarning', 'nfs目录权限异常', 'SERVERID', 3),
    ('NfsWarning', 'nfs挂载告警', 'machine_id', 3),
    ('OracleTableSpaceUsedWarning', 'Oracle表空间使用率(%)', null, 1),
    ('OracleUsedSpaceWarning', 'Oracle空间使用率(%)', null, 1),
    ('OracleUserOverTimeWarning', 'Oracle用户即将过期', null, 3),
    ('PnHttpResponseTimeWarning', '服务P90-Http平均响应时间告警', 'SERVERID', 1),
    ('PortCountServerWarning', '服务器端口打开数', 'machine_id', 1),
    ('RedisAllocatorWarning', 'Redis内存分配器配置异常', null, 3),
    ('RedisClientWarning', 'Redis客户端连接数', 'SERVERID', 1),
    ('RedisMemWarning', 'Redis内存百分比(%)', 'SERVERID', 1),
    ('RedisQPSWarning', 'RedisQPS', 'SERVERID', 1),
    ('SecServerFileWarning', '二开服务存在非法文件', null, 3),
    ('ServerAllLogLengthGrowthWarning', '日志目录大小增长速度(mb/min)', 'SERVERID', 1),
    ('ServerAllLogLengthWarning', '日志目录大小(mb)', 'SERVERID', 1),
    ('ServerCharsetWarning', '服务器编码设置错误', 'machine_id', 3),
    ('ServerDirPermissionsWarning', '服务目录权限异常', 'SERVERID', 3),
    ('ServerProcessPermissionsWarning', '服务进程权限异常', 'SERVERID', 3),
    ('ServerWebLogLengthWarning', '日志大小(mb)', 'SERVERID', 1),
    ('SqlServerBackupWarning', 'SqlServer备份异常', null, 2),
    ('SqlServerLogNumWarning', 'SqlServer事务日志数', null, 1),
    ('SystemKillProcessWarning', '操作系统杀服务进程告警', 'server_id', 2),
    ('SystemTimeWarning', '服务器时间差告警(s)', 'machine_id', 1),
    ('UserOnMonitorStopServerWarning', '用户在运维平台停止服务', 'server_id', 2)
) v(id, name, cf, rt) where not exists (select 1 from monitor_data_source m where m.id = v.id);

create table if not exists monitor_info (
    id varchar(64) primary key,
    machine_id varchar(4000),
    monitor_name varchar(4000),
    show_name varchar(4000),
    monitor_type varchar(4000),
    client_id varchar(4000),
    is_master_node varchar(4000),
    enable varchar(4000)
);

create table if not exists monitor_ip_req (
    status varchar(4000),
    ip varchar(4000) primary key
);

create table if not exists monitor_log (
    task_id varchar(4000),
    type varchar(4000),
    message varchar(1000000),
    memo varchar(1000000),
    create_time varchar(4000)
);

create table if not exists monitor_menu (
    perms varchar(4000),
    menu_name varchar(4000),
    parent_id int,
    id bigint primary key,
    component varchar(4000),
    type varchar(4000),
    status int
);

create table if not exists monitor_role (
    name varchar(255) unique,
    id bigint primary key,
    status int default 0,
    remark varchar(1000000)
);

create table if not exists monitor_role_menu (
    menu_id bigint,
    role_id bigint
);

create table if not exists monitor_role_server (
    server_name varchar(4000),
    role_id bigint,
    unique (role_id, server_name)
);

create table if not exists monitor_setting (
    setting_key varchar(255) primary key,
    setting_value varchar(1000000)
);

create table if not exists monitor_user (
    id int auto_increment primary key,
    pass_word varchar(4000),
    user_name varchar(255) unique,
    status int,
    nick_name varchar(4000),
    role_name varchar(4000),
    role_id bigint
);

create table if not exists monitor_user_role (
    role_id bigint,
    user_id bigint
);

create table if not exists monitor_version (
    id varchar(64) primary key,
    ip varchar(4000),
    version varchar(4000),
    update_time varchar(4000),
    description varchar(4000),
    status varchar(4000)
);

create table if not exists monitor_version_logs (
    memo varchar(1000000),
    version_type int,
    version varchar(4000),
    update_time timestamp default current_timestamp,
    monitor_type varchar(4000)
);
-- the platform's own version (the newest that the upgrade code knows), as MasterMonitorService writes an update
insert into monitor_version_logs (monitor_type, version) select 'MASTER_ROBOT', 'V5.0.9.920251012-RC' from dual
where not exists (select 1 from monitor_version_logs where monitor_type = 'MASTER_ROBOT');

create table if not exists monitoragent (
    ip varchar(4000),
    id varchar(64) primary key,
    machine_id varchar(4000),
    port varchar(4000),
    agenttype varchar(4000),
    alias varchar(4000),
    monitorstatus int,
    code varchar(4000)
);

create table if not exists mq_monitor (
    create_time timestamp,
    ip varchar(4000),
    disk_free bigint,
    mem_used bigint,
    disk_free_limit bigint,
    sockets_total int,
    sockets_used int,
    mem_limit bigint,
    id varchar(64) primary key
);

create table if not exists mq_monitor_message (
    queues_total int,
    total int,
    create_time varchar(4000)
);

create table if not exists mysql_date (
    mysqlname varchar(4000),
    times varchar(4000),
    bytes_received bigint,
    bytes_sent bigint,
    com_commit bigint,
    com_rollback bigint,
    com_delete bigint,
    com_insert bigint,
    com_select bigint,
    com_update bigint,
    questions bigint,
    slow_queries bigint,
    table_locks_waited bigint,
    mysql_threadsconnected bigint,
    msyql_threadrun bigint
);

create table if not exists mysqlseting (
    id varchar(50) primary key,
    isnow varchar(50),
    url varchar(255),
    sourceip varchar(50),
    mysqlname varchar(100) unique,
    paw varchar(500),
    name varchar(500),
    major varchar(500)
);

create table if not exists mysql_frequency_data (
    create_time timestamp
);

create table if not exists mysql_run_time_data (
    create_time timestamp
);

create table if not exists nacos_prop (
    prop_name varchar(4000),
    prop_key varchar(4000),
    server_name varchar(4000),
    old_value varchar(4000),
    new_value varchar(4000),
    deleted int default 0
);

create table if not exists nfs_setting (
    local_path varchar(4000),
    local_machine_id varchar(4000),
    enable int,
    status int,
    auto_mount_status int,
    line_content varchar(1000000),
    nfs_ip varchar(4000),
    nfs_path varchar(4000),
    id varchar(64) primary key
);

create table if not exists nginx_data (
    req_time varchar(4000),
    requests varchar(4000),
    request_time varchar(4000),
    active_conn varchar(4000),
    accepts varchar(4000),
    handled varchar(4000),
    reading varchar(4000),
    waiting varchar(4000),
    writing varchar(4000),
    create_time timestamp default current_timestamp
);

create table if not exists operation_log (
    id int auto_increment primary key,
    operation_type varchar(255),
    ip varchar(64),
    operation_name varchar(4000),
    operation_detail varchar(1000000),
    introduce varchar(4000),
    operator varchar(255),
    operation_time timestamp
);

create table if not exists operation_step (
    task_id varchar(4000),
    step_name varchar(4000),
    begin_step_time timestamp,
    id varchar(64) primary key,
    in_param varchar(1000000)
);

create table if not exists operation_task (
    task_id varchar(4000),
    current_step_id varchar(4000),
    begin_time timestamp,
    ip varchar(4000),
    task_type varchar(4000),
    task_name varchar(4000),
    end_time timestamp,
    result varchar(4000)
);

create table if not exists oracle_data (
    create_time varchar(4000),
    used_percent varchar(4000),
    name varchar(4000),
    oracle_name varchar(4000)
);

create table if not exists pg_data (
    create_time varchar(4000)
);

create table if not exists pool_info (
    info_time varchar(4000)
);

create table if not exists process_cpu_info (
    ip varchar(4000),
    create_time timestamp,
    cpu_percent double,
    pid int,
    process_name varchar(4000),
    mem_usage varchar(4000)
);

create table if not exists process_mem_info (
    ip varchar(4000),
    create_time timestamp,
    mem_percent decimal(20,4),
    pid int,
    process_name varchar(4000),
    process_path varchar(4000),
    mem_usage double,
    uptime bigint
);

create table if not exists rabbitmq_message (
    ip varchar(4000),
    queue_name varchar(4000),
    memory int,
    consumer_count int,
    ready_count int,
    total int,
    unacked_count int,
    durable boolean,
    incoming varchar(4000),
    deliver_get varchar(4000),
    ack varchar(4000),
    create_time varchar(4000)
);

create table if not exists redisseting (
    id varchar(64) primary key,
    ip varchar(4000),
    port varchar(4000),
    redisname varchar(4000),
    sourceip varchar(4000),
    paw varchar(4000),
    isnow int
);

-- redisbigkeys and redisslowlog: RedisServiceV2 maps the columns of select * by position
create table if not exists redisbigkeys (
    id bigint auto_increment primary key,
    redisname varchar(4000),
    redisid bigint,
    rediskey varchar(4000),
    type varchar(4000),
    keysize bigint,
    create_time timestamp
);

create table if not exists redisslowlog (
    id bigint auto_increment primary key,
    redisname varchar(4000),
    slowid bigint,
    execution_time bigint,
    args varchar(1000000),
    timestamp bigint,
    create_time timestamp
);

create table if not exists remerge_package_version (
    after_server varchar(4000),
    enable int,
    after_include_server varchar(4000),
    task_id varchar(4000),
    package_number varchar(4000),
    server_version varchar(4000),
    is_micro int
);

create table if not exists remerge_server_task_step (
    task_id varchar(4000),
    before_ids varchar(4000),
    before_servers varchar(4000),
    after_servers varchar(4000),
    config_mapping varchar(1000000),
    before_dbs varchar(4000),
    after_dbs varchar(4000),
    remerge_server_maps varchar(4000),
    enable int,
    update_time varchar(4000),
    success int,
    operation varchar(4000),
    new_dbs varchar(4000),
    progress double,
    step_name varchar(4000),
    remote_ip varchar(4000),
    params varchar(1000000)
);

create table if not exists remerge_split_db_rule (
    enable int,
    task_id varchar(4000),
    table_type varchar(4000),
    db_name varchar(4000),
    split_table varchar(4000),
    split_type varchar(4000),
    table_status varchar(4000)
);

create table if not exists require_around_service (
    id bigint auto_increment primary key,
    service_id varchar(4000),
    task_id varchar(4000),
    deleted int default 0
);

create table if not exists secondev_check_white (
    file_name varchar(4000),
    id varchar(64) primary key
);

-- SecondevFileMonitorService creates these four on its first load (the same columns)
create table if not exists secondev_config (id bigint NOT NULL,datakey varchar(100) DEFAULT NULL,datavalue varchar(100) DEFAULT NULL ,PRIMARY KEY (id));
create table if not exists secondev_file_log (id bigint NOT NULL,name varchar(500) DEFAULT NULL,install_path varchar(800) DEFAULT NULL ,service_name varchar(100) DEFAULT NULL,server_ip varchar(100) DEFAULT NULL,md5sum varchar(100) DEFAULT NULL,op_type varchar(10) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id));
create table if not exists secondev_file_info (id bigint NOT NULL,name varchar(500) DEFAULT NULL,install_path varchar(800) DEFAULT NULL ,md5sum varchar(100) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id));
create table if not exists secondev_init (id bigint NOT NULL,name varchar(500) DEFAULT NULL,server_ip varchar(100) DEFAULT NULL,init_flag varchar(100) DEFAULT NULL,create_time varchar(100) DEFAULT NULL,PRIMARY KEY (id));

create table if not exists secondev_lib_file (
    id varchar(64) primary key,
    jar_name varchar(4000),
    jar_version varchar(4000),
    md5sum varchar(4000),
    server_ip varchar(4000),
    create_time timestamp,
    server_id varchar(4000),
    server_name varchar(4000),
    delete_type int default 0
);

create table if not exists server_config_info_history (
    data_id varchar(4000),
    value varchar(4000),
    old_value varchar(4000),
    type int,
    operation varchar(4000),
    config_id varchar(4000),
    file_path varchar(4000),
    last_modify_time timestamp,
    deleted int default 0
);

create table if not exists server_container_port (
    server_name varchar(4000),
    server_container_port int
);

create table if not exists server_core_config_file_log (
    change_time timestamp,
    change_type varchar(4000),
    file_path varchar(4000),
    change_contents varchar(1000000)
);

create table if not exists server_cpu_data (
    server_id varchar(4000),
    create_time timestamp default current_timestamp,
    cpu_percent varchar(4000)
);

create table if not exists server_db_config (
    server_name varchar(4000),
    db_name varchar(4000),
    url varchar(4000),
    password varchar(4000),
    user_name varchar(4000),
    driver varchar(4000),
    db_type varchar(4000)
);

create table if not exists server_event (
    id varchar(64) primary key,
    create_time timestamp,
    server_id varchar(4000),
    enable varchar(4000),
    event_time timestamp,
    event_type varchar(255),
    info varchar(1000000),
    title varchar(4000),
    text varchar(1000000),
    event_type_c_n varchar(4000),
    update_time timestamp
);

create table if not exists server_info (
    server_name varchar(4000),
    install_path varchar(4000),
    id varchar(64) primary key,
    server_dir varchar(4000),
    enable varchar(4000),
    servertype varchar(4000),
    is_scanned int,
    serverstatus int default -1,
    start_failed_reason varchar(1000000),
    serverport varchar(4000),
    start_avg_run_time bigint,
    start_time bigint,
    start_run_time_warn boolean,
    pid varchar(255),
    xmx varchar(4000),
    rootdir varchar(4000),
    monitorstatus int,
    jstack_period varchar(1000000),
    jstack_status varchar(1000000),
    java_path varchar(4000),
    is_installed int,
    show_name varchar(4000),
    start_server_sh varchar(4000),
    is_master_node int default 0,
    server_url varchar(4000),
    del_time timestamp,
    data_id varchar(1000000),
    mid_name varchar(4000),
    xms varchar(4000),
    db_port varchar(4000),
    db_url varchar(4000),
    db_user varchar(4000),
    module_name varchar(4000),
    server_desc varchar(1000000),
    colony boolean,
    server_for_url varchar(4000),
    attach int,
    image varchar(4000),
    container_status varchar(4000),
    has_leveldb_nodes int,
    version varchar(4000),
    assemblage_flag varchar(4000),
    update_time varchar(4000),
    mem_period varchar(4000),
    mem_status varchar(4000),
    thread_period varchar(4000),
    thread_status varchar(4000),
    period varchar(4000),
    type int,
    status varchar(4000),
    uuid varchar(4000),
    machine_deleted varchar(4000),
    time_view varchar(4000),
    scan_group_name varchar(4000),
    access_status varchar(4000),
    db_pass varchar(4000),
    show_start_run_time varchar(4000),
    dev varchar(4000),
    server_confs varchar(4000),
    start_server_sh_dir varchar(4000),
    w_pid varchar(4000),
    stop_server_sh varchar(4000),
    stop_server_sh_dir varchar(4000),
    install_status int,
    machine_id varchar(4000),
    server_port varchar(4000),
    deleted varchar(4000)
);

create table if not exists server_info_check_info (
    install_server_machine_id varchar(4000),
    server_info_pending_id varchar(1000000),
    check_type int,
    processing_status int,
    modify_time timestamp,
    id varchar(64) primary key,
    msg varchar(1000000)
);

create table if not exists server_info_log (
    open int,
    time int,
    is_master_monitor int,
    server_id varchar(4000),
    deleted int
);

create table if not exists server_info_pending (
    server_name varchar(4000),
    install_path varchar(4000),
    id varchar(64) primary key,
    server_dir varchar(4000),
    enable varchar(4000),
    servertype varchar(4000),
    is_scanned int,
    serverstatus int,
    start_failed_reason varchar(1000000),
    serverport varchar(4000),
    start_avg_run_time bigint,
    start_time bigint,
    start_run_time_warn boolean,
    pid varchar(255),
    xmx varchar(4000),
    rootdir varchar(4000),
    monitorstatus int,
    jstack_period varchar(1000000),
    jstack_status varchar(1000000),
    java_path varchar(4000),
    is_installed int,
    show_name varchar(4000),
    start_server_sh varchar(4000),
    is_master_node int,
    server_url varchar(4000),
    del_time timestamp,
    data_id varchar(1000000),
    mid_name varchar(4000),
    xms varchar(4000),
    db_port varchar(4000),
    db_url varchar(4000),
    db_user varchar(4000),
    module_name varchar(4000),
    server_desc varchar(1000000),
    colony boolean,
    server_for_url varchar(4000),
    attach int,
    image varchar(4000),
    container_status varchar(4000),
    has_leveldb_nodes int,
    version varchar(4000),
    assemblage_flag varchar(4000),
    update_time varchar(4000),
    mem_period varchar(4000),
    mem_status varchar(4000),
    thread_period varchar(4000),
    thread_status varchar(4000),
    period varchar(4000),
    type int,
    status varchar(4000),
    uuid varchar(4000),
    machine_deleted varchar(4000),
    time_view varchar(4000),
    scan_group_name varchar(4000),
    access_status varchar(4000),
    db_pass varchar(4000),
    show_start_run_time varchar(4000),
    dev varchar(4000),
    server_confs varchar(4000),
    start_server_sh_dir varchar(4000),
    w_pid varchar(4000),
    stop_server_sh varchar(4000),
    stop_server_sh_dir varchar(4000),
    install_status int
);

create table if not exists server_info_update_status_time (
    update_time timestamp
);

create table if not exists server_install (
    id varchar(64) primary key,
    server_name varchar(4000),
    task_id varchar(4000),
    module varchar(4000),
    merge_status varchar(4000) default '0',
    package_name varchar(4000),
    data_id varchar(4000),
    product_name varchar(4000),
    main_db varchar(4000),
    deleted int,
    chinese_name varchar(4000)
);

create table if not exists server_install_config (
    config_value varchar(4000),
    config_key varchar(4000),
    taskid varchar(4000),
    deleted int default 0
);

create table if not exists server_install_db_info (
    deleted int default 0,
    task_id varchar(4000),
    db_name varchar(4000),
    new_db_name varchar(4000),
    db_user varchar(4000),
    db_password varchar(4000)
);

create table if not exists server_install_info (
    server_name varchar(4000),
    project_name varchar(4000),
    package_name varchar(4000),
    main_db varchar(4000)
);

create table if not exists server_install_task (
    status int,
    task_id varchar(4000),
    install_type varchar(4000),
    deploy varchar(4000),
    container varchar(4000),
    update_time timestamp,
    deleted int default 0,
    create_time timestamp default current_timestamp
);

create table if not exists server_log_length (
    log_manager_id varchar(1000000),
    info_time timestamp,
    log_file_length_json varchar(1000000),
    log_dir_length bigint
);

create table if not exists server_log_manager (
    next_clear_time timestamp,
    check_cycle varchar(4000),
    machine_id varchar(4000),
    clear_time varchar(4000),
    clear_time_range varchar(4000),
    file_name varchar(4000),
    log_path varchar(1000000),
    id varchar(64) primary key,
    server_id varchar(4000),
    log_name varchar(1000000),
    enable int
);

create table if not exists server_manager_log (
    id varchar(64) primary key,
    content varchar(4000),
    create_time timestamp default current_timestamp
);

create table if not exists server_machine (
    id varchar(64) primary key,
    server_name varchar(4000),
    product_name varchar(4000),
    machine_id varchar(4000),
    server_port varchar(4000),
    install_path varchar(4000),
    status int,
    server_type varchar(4000),
    deleted varchar(4000),
    enable int,
    area_id int,
    chinese_name varchar(4000),
    task_id varchar(4000),
    order_id varchar(4000),
    if_merge varchar(4000),
    main_db varchar(4000),
    create_time varchar(4000),
    db_id varchar(4000),
    db_bind varchar(4000),
    update_time timestamp default current_timestamp
);

create table if not exists server_start_failed_info (
    failed_info varchar(1000000),
    id varchar(64) primary key
);

create table if not exists server_start_time_log (
    server_id varchar(4000),
    start_time timestamp,
    id varchar(64) primary key,
    enable int,
    start_runtime bigint,
    start_finish_time timestamp,
    start_state boolean
);

create table if not exists serverinfos (
    id varchar(64) primary key,
    port varchar(4000),
    servertype varchar(4000),
    ip varchar(4000),
    agenttype varchar(4000),
    servername varchar(4000)
);

create table if not exists split_before_server_db_temp (
    id varchar(64) primary key,
    server_name varchar(4000),
    driver varchar(4000),
    url varchar(4000),
    username varchar(4000),
    password varchar(4000),
    datasource_name varchar(1000000),
    task_id varchar(4000)
);

create table if not exists split_server_database (
    table_type int,
    split_type int,
    split_table varchar(4000),
    split_field_value varchar(1000000),
    task_id varchar(4000),
    id varchar(64) primary key,
    db_name varchar(4000),
    enable varchar(4000),
    split_field varchar(4000),
    split_join_field varchar(4000),
    split_join_relation_field varchar(4000),
    split_join_table varchar(4000),
    custom_sql varchar(1000000)
);

create table if not exists split_server_task_step (
    upgrade_task_id varchar(4000),
    task_id varchar(4000),
    operation varchar(4000),
    modify_time timestamp,
    enable int,
    create_time timestamp,
    id varchar(64) primary key,
    install_task_id varchar(4000),
    params varchar(1000000),
    success int,
    step_name varchar(4000)
);

create table if not exists sql_file_log (
    id varchar(64) primary key,
    server_name varchar(4000),
    sql_file_path varchar(4000),
    sql_file_name varchar(4000),
    task_id varchar(4000),
    db_id varchar(4000),
    db_name varchar(4000),
    status int,
    expend_time bigint,
    create_time timestamp,
    deleted int default 0
);

create table if not exists sqlserver_data (
    create_time varchar(4000)
);

create table if not exists st_data (
    db_name varchar(4000),
    current_connects varchar(4000),
    connect_acitve varchar(4000),
    connect_idle varchar(4000),
    net_receive_mb varchar(4000),
    net_send_mb varchar(4000),
    blocked_cnt varchar(4000),
    sql_time varchar(1000000),
    query_start varchar(4000),
    username varchar(4000),
    state varchar(4000),
    client_type varchar(4000),
    client_addr varchar(4000),
    query_sql varchar(1000000),
    query_sql2 varchar(1000000),
    cnt varchar(4000),
    create_time varchar(4000)
);

create table if not exists system_area (
    id int auto_increment primary key,
    node_type varchar(4000),
    area_name varchar(4000),
    area_type varchar(4000),
    deleted int,
    unique (area_name, deleted)
);

create table if not exists system_info (
    id varchar(64) primary key,
    os varchar(4000),
    mem_total bigint,
    mem varchar(4000),
    cpu varchar(4000),
    enable varchar(4000)
);

create table if not exists system_log_event (
    update_time varchar(4000),
    machine_id varchar(4000),
    option_id varchar(4000),
    log_detail varchar(1000000),
    create_time varchar(4000)
);

create table if not exists system_log_event_option (
    catch_keywords varchar(4000),
    id varchar(64) primary key,
    enable varchar(4000),
    system_log_path varchar(1000000)
);

create table if not exists system_node (
    node_id varchar(4000),
    deleted int,
    area_id int,
    node_type varchar(4000)
);

create table if not exists system_node_priority (
    node_id varchar(4000),
    area_id int,
    create_time varchar(4000),
    update_time varchar(4000),
    deleted varchar(4000)
);

create table if not exists system_relation (
    id varchar(64) primary key,
    next_memo varchar(1000000),
    node_id varchar(4000),
    next_node varchar(4000),
    create_time varchar(4000),
    update_time varchar(4000),
    deleted varchar(4000)
);

create table if not exists system_time (
    update_time varchar(4000),
    ip varchar(4000),
    create_time varchar(4000),
    time bigint
);

create table if not exists table_size (
    enable varchar(4000),
    size_gb double,
    table_schema varchar(4000),
    db_instance varchar(4000),
    table_name varchar(4000),
    id varchar(64) primary key,
    update_time varchar(4000)
);

create table if not exists thread_pool_info (
    serverid varchar(4000),
    pooname varchar(4000),
    create_time timestamp
);

create table if not exists timing_restart (
    id int auto_increment primary key,
    serverid varchar(64),
    date varchar(255),
    times varchar(32),
    isrepate int,
    state int,
    restarttime varchar(32)
);

create table if not exists TOOL_UPGRADE_RULE (
    ID integer primary key auto_increment,
    toolName varchar(128),
    name varchar(128) not null unique,
    has_cluster varchar(10),
    ref_type varchar(10),
    is_renameSource varchar(10),
    renameDirAbsPath varchar(256),
    unloadShellAbsPath varchar(256),
    installShellAbsPath varchar(256),
    check_success_type varchar(10),
    check_success_shellCommand varchar(512),
    check_success_curl varchar(256),
    check_resultMsg varchar(128),
    is_delete varchar(10),
    recordDate varchar(128),
    bak_field1 varchar(128)
);

create table if not exists up_sql_file_log (
    db_name varchar(4000),
    sql_file_name varchar(4000),
    sql_file_path varchar(4000),
    status int,
    create_time timestamp
);

create table if not exists user_settings (
    setting_name varchar(4000),
    setting_value varchar(1000000),
    user_id varchar(4000),
    enable int,
    id varchar(64) primary key,
    create_time timestamp,
    modify_time timestamp
);

create table if not exists verifynonce (
    nonce varchar(255),
    stime bigint
);

create table if not exists waring_setting (
    auto_restart boolean,
    mix_node int,
    runtime bigint,
    open_status boolean,
    runtime_num int,
    id varchar(64) primary key,
    waring_time int
);
-- the health check's settings (ScanCheckService reads the first row, updateWaringSetting.json changes it): a service
-- that fails its probe is probed again runtime_num times, runtime ms apart; waring_time paces its repeated alarms
insert into waring_setting (id, open_status, auto_restart, runtime, runtime_num, waring_time) select '1', false, false, 10000, 3, 30
from dual where not exists (select 1 from waring_setting);

create table if not exists warn_a_i_analyse_result (
    result varchar(1000000),
    id varchar(64) primary key
);

create table if not exists warn_after_operation (
    option_id varchar(4000),
    enable varchar(4000),
    operation_high varchar(4000),
    operation_middle varchar(4000),
    operation_low varchar(4000),
    operation_name varchar(4000),
    operation_type int
);

create table if not exists warn_center_option (
    warn_name varchar(4000),
    id varchar(64) primary key,
    category int,
    enable int,
    description varchar(1000000),
    warn_way_id varchar(4000),
    datasource_id varchar(1000000),
    high varchar(4000),
    middle varchar(4000),
    low varchar(4000),
    high_frequency bigint,
    middle_frequency bigint,
    low_frequency bigint,
    def int,
    deleted varchar(4000) default '0',
    modify_time timestamp,
    create_time timestamp
);

create table if not exists warn_custom_license (
    enable int,
    crm_id varchar(4000),
    company_name varchar(4000),
    expire_date varchar(4000),
    license_code varchar(4000)
);

create table if not exists warn_way_employee (
    warn_way_id varchar(4000),
    employee_id bigint,
    username varchar(4000),
    tenant_key varchar(4000),
    enable int,
    id varchar(64) primary key,
    mobile bigint,
    job_num varchar(4000)
);

create table if not exists warn_way_info (
    show_name varchar(4000),
    id varchar(64) primary key,
    name varchar(4000),
    class_name varchar(4000),
    description varchar(1000000)
);
-- the warn ways SentMessage serves: WeChat (weixin), the message center's sms, im and email (ids 3, 4, 5) and the web hooks
insert into warn_way_info (id, name, show_name, description) select v.id, v.name, v.show_name, v.description from (values
    ('2', 'weixin', '微信', '通过微信推送服务发送告警'),
    ('3', 'sms', '短信', '通过消息中心发送短信'),
    ('4', 'im', 'IM消息', '通过消息中心发送IM消息'),
    ('5', 'email', '邮件', '通过消息中心发送邮件'),
    ('6', 'webhook', 'WebHook', '按WebHook配置推送告警')
) v(id, name, show_name, description) where not exists (select 1 from warn_way_info w where w.id = v.id);

create table if not exists warn_web_hook_config (
    web_hook_url varchar(4000),
    web_hook_content_template varchar(1000000),
    timeout int,
    enable int,
    ms_name varchar(4000)
);

create table if not exists warning_message (
    title varchar(4000),
    ip varchar(4000),
    msg_type varchar(1000000),
    time timestamp,
    server_id varchar(4000),
    id varchar(64) primary key,
    solution varchar(4000),
    contacts varchar(4000),
    show_a_i boolean,
    stack_trace varchar(1000000),
    level int default 0,
    in_white_list varchar(4000)
);

create table if not exists watch_file_change (
    filepath varchar(4000),
    type int,
    ip varchar(4000),
    bakfield varchar(4000),
    serverid varchar(4000),
    servername varchar(4000),
    changedate timestamp,
    filename varchar(4000)
);

-- tables the collect rules also create themselves, with the same columns, so their mappers work from the first start
create table if not exists CPU_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, TOTAL_CPU FLOAT, PID INT, P_CPU FLOAT,P_NAME VARCHAR(1000) ,IP VARCHAR(50));
create table if not exists PORT_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,PORTS INTEGER,IP VARCHAR(50));
create table if not exists redis_data (id INTEGER PRIMARY KEY auto_increment, redisName VARCHAR (50) not null, redis_RssMem BIGINT not null, redis_userMen BIGINT not null, redis_usercpu DOUBLE not null, redis_key BIGINT not null, redis_QPS DOUBLE not null, times BIGINT not null, redis_syscpu DOUBLE not null, clientNum VARCHAR (50) not null, redis_max_mem BIGINT not null);
create table if not exists MEM_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, MEMUSAGE FLOAT, SWAPUSAGE FLOAT,IP VARCHAR(50));
create table if not exists IO_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, DEVICE VARCHAR(50) ,`READ` FLOAT, `WRITE` FLOAT,IP VARCHAR(50));
create table if not exists USER_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,USERS INTEGER,IP VARCHAR(50));
create table if not exists THREAD_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,THREADS INTEGER,IP VARCHAR(50));
create table if not exists NET_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,IFFACE VARCHAR(50), RXKB FLOAT,TXKB FLOAT,IP VARCHAR(50));
create table if not exists LOADAVG_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, LOADAVG1 FLOAT , LOADAVG5 FLOAT , LOADAVG15 FLOAT ,ACTIVE INTEGER, TOTAL INTEGER,LASTPID INTEGER,IP VARCHAR(50));
-- default login admin/admin (pass_word = md5(md5(password + salt)), MD5PasswordEncoder)
-- the two default dashboard models (def 1): DashBoardService shows model 1 while an elasticsearch
-- service is available, else model 2
insert into model (id, name, show_name, model_desc, def, enable, create_time, modify_time) select '1', 'default-es', '默认模板(ES)', '有可用的elasticsearch服务时使用', 1, 1, current_timestamp, current_timestamp from dual where not exists (select 1 from model where id = '1');
insert into model (id, name, show_name, model_desc, def, enable, create_time, modify_time) select '2', 'default', '默认模板', '无可用的elasticsearch服务时使用', 1, 1, current_timestamp, current_timestamp from dual where not exists (select 1 from model where id = '2');
-- their cells (model_grid): model 1 every card's default cell, model 2 those whose data needs no elasticsearch (the get*
-- operations; the http, dubbo and sql cards are read from elasticsearch)
insert into model_grid (id, model_id, grid_id, enable, def, create_time, modify_time) select concat(m.id, '-', g.id), m.id, g.id, 1, 1, current_timestamp, current_timestamp
from model m join grid g on g.def = 1 and (m.id = '1' or g.id like 'get%') where m.id in ('1', '2') and not exists (select 1 from model_grid mg where mg.id = concat(m.id, '-', g.id));
insert into monitor_user (id, user_name, pass_word, nick_name, status) select 1, 'admin', 'a80736aebc411a12a05ecaf7a60f685d', 'admin', 0 from dual where not exists (select 1 from monitor_user where id = 1);
-- role 3 is the administrator role (LoginService.deleteRole refuses it); its menus: weaver/monitor/rule/common/db/monitor_*menu.sql
insert into monitor_role (id, name, status) select 3, '管理员', 0 from dual where not exists (select 1 from monitor_role where id = 3);
insert into monitor_user_role (user_id, role_id) select 1, 3 from dual where not exists (select 1 from monitor_user_role where user_id = 1);
-- the tool upgrade's rule for the JDK of the services (ref_type 1: chosen per server; the new java -version is checked in its bin folder)
insert into TOOL_UPGRADE_RULE (toolName, name, has_cluster, ref_type, is_renameSource, check_success_type, check_success_shellCommand, check_resultMsg, is_delete, recordDate) select 'jdk', 'jdk', '0', '1', '1', '1', './java -version', 'version', '0', '2024-01-01' from dual where not exists (select 1 from TOOL_UPGRADE_RULE where name = 'jdk');
