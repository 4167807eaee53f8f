-- Replacement for the patch-management (DMP) database, which cannot be had here: the database dbo
-- (Info names the view both bare and as dbo.V_Patch_EasPatchTool) with the columns Info queries,
-- and patches to check numbers against: valid ones for the build server's version 7.0.1, one of
-- another version and one whose workflow has ended.

create table V_Patch_EasPatchTool (
	FPatch_Code varchar(50) not null,
	FVersion_Num varchar(20),
	isWorkFlowEnd int,
	FProduct_Name varchar(50),
	FStatus_Name varchar(50),
	FPatch_sendDate datetime,
	FPatch_Scope varchar(50)
);

insert into V_Patch_EasPatchTool values
	('PT000101', '7.0.1', 0, 'KBS', '开发', null, 'server'),
	('PT000102', '7.0.1', 0, 'KBS', '开发', null, 'all'),
	('PT000103', '7.0.1', 0, 'KBS', '开发', null, 'all'),
	('PT000201', '6.0.0', 0, 'KBS', '开发', null, 'all'),
	('PT000301', '7.0.1', 1, 'KBS', '发放', '2026-01-15 10:00:00', 'all');
