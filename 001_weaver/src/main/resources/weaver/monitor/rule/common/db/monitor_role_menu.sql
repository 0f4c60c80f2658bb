insert into monitor_role_menu (role_id, menu_id) select 3, m.id from monitor_menu m where not exists (select 1 from monitor_role_menu rm where rm.role_id = 3 and rm.menu_id = m.id);
