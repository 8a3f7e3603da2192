# Stand-in (stubs/): the server parts the app calls that a plain Redmine lacks: CRM contacts and deals
# (and custom field formats holding their ids), push subscriptions, and the GraphQL watcher search.
Redmine::Plugin.register :redmine_app_stand_in do
  name 'App stand-in: contacts, deals, push subscriptions, GraphQL watchers'
  author 'project stand-in'
  description 'Serves what the app asks of the CRM, push and GraphQL plugins, from what it is sent.'
  version '0.1.0'
end

# Registers the contact, company and deal custom field formats.
RedmineAppStandIn::FieldFormats
