-- The KBS build database (MySQL; MariaDB here, started with lower_case_table_names=1 because the
-- code writes both T_Projects and t_projects). Only the columns the plug-in's SQL reads and writes.
-- Flags such as FLocked, Locked, FComplete and FTest hold the text 'true' or 'false'.

create table T_Config (
	FParameterName varchar(100) not null,
	FParameterValue varchar(1000)
);

create table ServerInfo (
	ServerName varchar(100) not null,
	Version varchar(50),
	ServerIP varchar(100),
	ServerPort int,
	DBName varchar(100),
	DBIP varchar(100),
	DBPort int,
	DBUser varchar(100),
	DBPassWord varchar(100),
	DBType varchar(20),
	Owner varchar(100),
	Remark varchar(1000),
	Locked varchar(10)
);

-- FPID 0 holds the build server itself; its FName carries the server's version.
create table T_Projects (
	FPID int not null primary key,
	FName varchar(100) not null,
	FCatalog varchar(100),
	FSrc varchar(500),
	FMetas varchar(500),
	FNameSpace varchar(500),
	FOwnerUserName varchar(100),
	FOwnerUserMail varchar(500),
	FClassify varchar(50),
	FPlugindir varchar(100),
	FModule varchar(50),
	FJspOutPath varchar(500),
	FRemark varchar(1000),
	FType varchar(50),
	FState int,
	FLocked varchar(10) not null default 'false',
	FPatchNum varchar(50),
	FLockUser varchar(100),
	FLockAddress varchar(100),
	FLockTime datetime,
	FAddUser varchar(100),
	FAddIP varchar(100),
	FAddTime datetime,
	FDelUser varchar(100),
	FDelIP varchar(100),
	FDelTime datetime
);

-- Output files of a project: FType 'jar' or 'metas'.
create table T_JarOut (
	FSeq int not null auto_increment primary key,
	FPID int not null,
	FJarName varchar(500),
	FOutPath varchar(500),
	FType varchar(10),
	FState int,
	FAddUser varchar(100),
	FAddIP varchar(100),
	FAddTime datetime
);

-- Task states: 4 waiting, 104 in process, 400 configuration task waiting, 0 cancelled.
create table T_Tasks (
	FSeq int not null auto_increment primary key,
	FPID int,
	FName varchar(100),
	FLogFileName varchar(500),
	FCommitUser varchar(100),
	FCommitTime datetime,
	FCommitIP varchar(100),
	FCommitComment text,
	FState int,
	FUndoUser varchar(100),
	FUndoIP varchar(100),
	FUndoTime datetime
);

create table T_Output (
	FSeq int not null auto_increment primary key,
	FName text,
	FLogFileName varchar(500),
	FCommitUser varchar(100),
	FCommitTime datetime,
	FCommitIP varchar(100),
	FCommitComment text,
	FState int,
	FUndoUser varchar(100),
	FUndoIP varchar(100),
	FUndoTime datetime
);

create table T_Patches (
	FSeq int not null auto_increment primary key,
	FName varchar(100),
	FJars text,
	FMetas text,
	FConfig text,
	FBOSTools text,
	FModule varchar(50),
	FDepend varchar(1000),
	FScope varchar(100),
	FIncludeLog varchar(10),
	FIncludePermission varchar(10),
	FTest varchar(10),
	FComplete varchar(10),
	FLogFileName varchar(500),
	FCommitUser varchar(100),
	FCommitTime datetime,
	FCommitIP varchar(100),
	FState int,
	FUndoUser varchar(100),
	FUndoIP varchar(100),
	FUndoTime datetime
);

-- The sql files of a patch; FName is the patch number.
create table T_PatchSQL (
	FName varchar(100),
	FSqlFile varchar(1000),
	FSqlType varchar(10),
	FSqlSupportDB varchar(50),
	FSplit varchar(10),
	FState int,
	FLatestModifyUser varchar(100),
	FLatestModifyTime varchar(50),
	FLatestVersion varchar(50)
);
