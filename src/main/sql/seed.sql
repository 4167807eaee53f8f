-- Data to run with: one build server on this machine (the stand-in in stubs/), the parameters the
-- plug-in reads, and a handful of projects. Used by ./kbs start and ./kbs test.

insert into T_Config (FParameterName, FParameterValue) values
	('KBSVersion', '3.0.5'),
	('KBSAdmin', 'kbsadmin;root'),
	('KBSLogDir', '\\\\localhost\\kbslogs'),
	('KBSDocUrl', '//localhost/kbsdoc/manual.html'),
	('ConfigSVNUrl', 'svn://127.0.0.1:13690/kbs/config/'),
	('PatchSVNUrl', 'svn://127.0.0.1:13690/kbs/patches/'),
	('SVNUser', 'kbs'),
	('SVNPassword', 'kbs'),
	('AllowBuild', 'true'),
	('AllowBuildComment', '构建服务器正在维护'),
	('AllowOutput', 'true'),
	('AllowOutputComment', '输出暂停'),
	('AllowPatch', 'true'),
	('AllowPatchComment', '补丁暂停'),
	('AllowConfig', 'true'),
	('AllowConfigComment', '配置文件提交暂停'),
	('AllowCommitFile', 'true'),
	('AllowCommitFileComment', '文件提交暂停'),
	('AllowCommitFolder', 'true'),
	('AllowCommitFolderComment', '目录提交暂停'),
	('ForceCommitComment', 'false'),
	('AllowOutPatches', 'true'),
	('LockedModule', 'HR');

insert into ServerInfo (ServerName, Version, ServerIP, ServerPort, DBName, DBIP, DBPort, DBUser, DBPassWord, DBType, Owner, Remark, Locked) values
	('KBS 7.0.1 本机', '7.0.1', '127.0.0.1', 19090, 'kbs', '127.0.0.1', 13306, 'kbs', 'kbs', 'mysql', '配置管理员', '本机的构建服务器', 'false'),
	('KBS 7.0.1 停用', '7.0.1', '127.0.0.1', 19091, 'kbs701', '127.0.0.1', 13306, 'kbs', 'kbs', 'mysql', '', '已锁定，不列出', 'true');

insert into T_Projects (FPID, FName, FCatalog, FSrc, FMetas, FNameSpace, FOwnerUserName, FOwnerUserMail, FClassify, FPlugindir, FModule, FJspOutPath, FRemark, FState) values
	(0, 'KBS 7.0.1', 'server', '', '', '', '配置管理员', 'kbs@localhost', 'server', '', 'BD', '', '构建服务器', 1),
	(101, 'bd-basedata', 'biz', 'trunk/bd/basedata', 'trunk/bd/metas', 'com.dornemex.bd', '张三', 'zhangsan@localhost', 'biz', 'notplugin', 'BD', '', '基础资料', 1),
	(102, 'bd-print', 'biz', 'trunk/bd/print', '', 'com.dornemex.bd.print', '张三', 'zhangsan@localhost', 'plugin', 'bd', 'BD', '', '打印插件', 1),
	(103, 'bos-core', 'bos', 'trunk/bos/core', 'trunk/bos/metas', 'com.dornemex.bos', '李四', 'lisi@localhost', 'bos', 'notplugin', 'BD', 'server/web', 'BOS平台', 1),
	(104, 'bd-config', 'bos', 'config/KBS/BD', '', '', '李四', 'lisi@localhost', 'config', 'notplugin', 'BD', '', '配置文件', 1),
	(201, 'hr-employee', 'biz', 'trunk/hr/employee', 'trunk/hr/metas', 'com.dornemex.hr', '王五', 'wangwu@localhost', 'biz', 'notplugin', 'HR', '', '员工', 1),
	(202, 'hr-salary', 'biz', 'trunk/hr/salary', '', 'com.dornemex.hr.salary', '王五', 'wangwu@localhost', 'biz', 'notplugin', 'HR', '', '薪酬', 1);

insert into T_JarOut (FPID, FJarName, FOutPath, FType, FState) values
	(101, 'bd-basedata.jar', 'server/lib/', 'jar', 1),
	(101, 'bd-basedata-metas.jar', 'server/metas/', 'metas', 1),
	(102, 'bd-print.jar', 'server/lib/', 'jar', 1),
	(103, 'bos-core.jar', 'server/lib/', 'jar', 1),
	(201, 'hr-employee.jar', 'server/lib/', 'jar', 1),
	(201, 'hr-employee-metas.jar', 'server/metas/', 'metas', 1),
	(202, 'hr-salary.jar', 'server/lib/', 'jar', 1);
